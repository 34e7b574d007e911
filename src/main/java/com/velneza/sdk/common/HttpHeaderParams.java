/*
 * Groups the header names as string constants in one interface; interface fields are implicitly
 * public, static and final, so code can refer to them without an instance.
 */
package com.velneza.sdk.common;

public interface HttpHeaderParams {
    /**
     * Defines a set of constants used to read the header parameters received with ad responses.
     */
    String HTTP_HEADER_NO_MATCH_REQUEST_PLAN = "NoMatchRequestPlan";
    /**
     * These three video play timeframe keys share one prefix and differ only in the last word:
     * Limit, Type and Count.
     */
    String HTTP_HEADER_VIDEO_PLAY_TIMEFRAME_LIMIT = "VideoPlayTimeframeLimit";
    String HTTP_HEADER_VIDEO_PLAY_TIMEFRAME_TYPE = "VideoPlayTimeframeType";
    String HTTP_HEADER_VIDEO_PLAY_TIMEFRAME_COUNT = "VideoPlayTimeframeCount";
    String HTTP_HEADER_VIDEO_CACHE_LIMIT = "VideoCacheLimit";
    String HTTP_HEADER_SEND_SUCCESS_REDIRECT_STATUS_FLAG = "SendSuccessRedirectStatusFlag";
    String HTTP_HEADER_TRACKING_LINK_MAX_WAIT = "TrackingLinkMaxWait";
    String HTTP_HEADER_REWARDED_VIDEO_PLAY_FREQ = "RewardedVideoPlayFreq";
    String HTTP_HEADER_REWARDED_VIDEO_CURRENCY_NAME = "RewardedVideoCurrencyName";
    String HTTP_HEADER_REWARDED_VIDEO_CURRENCY_AMOUNT = "RewardedVideoCurrencyAmount";
    String HTTP_HEADER_VIDEO_FORCE_ORIENTATION = "VideoForceOrientation";
    /**
     * The constant's name is shortened, but the header key is spelled out in full as
     * VideoMatchResponseExpiration.
     */
    String HTTP_HEADER_VIDEO_MATCH_RES_EXP = "VideoMatchResponseExpiration";
    String HTTP_HEADER_VIDEO_TILT = "VideoTilt";
}
