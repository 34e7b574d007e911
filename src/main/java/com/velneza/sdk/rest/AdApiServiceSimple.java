/*
 * Builds ad-server request URLs and runs each request on its own AdApiAsyncTask, translating the
 * task's raw status, body, error and header callback into the caller's listener interfaces. Every
 * public request method follows the same path: create a task, attach a listener that checks status
 * and error, build the URL from the base address plus an endpoint and a URL-encoded query, then
 * execute. The base address comes from the default SharedPreferences under "ad_server", with a
 * built-in constant as fallback, and the event server address is derived from it by text
 * replacement. The static context set by with() is shared by all instances and must be set before
 * any request, or URL building throws.
 */
package com.velneza.sdk.rest;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.velneza.sdk.common.AgLog;
import com.velneza.sdk.common.DeviceTilt;
import com.velneza.sdk.common.ErrorCode;
import com.velneza.sdk.common.HttpHeaderParams;
import com.velneza.sdk.utils.OfferData;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances declare no instance fields; the only state they rely on is the static context.
 */
public class AdApiServiceSimple {

    private static final String AD_SERVER_BASE_API_URL = "https://www.adserver.example/ad/api";
    private static final String MATCH_AD = "matchAd";
    private static final String CHECK_ADV_OFFER = "checkAdvOffer";
    private static final String REPORT_REDIRECT_STATUS = "reportRedirectStatus";
    private static final String GENERATE_USER_IDENTIFIER ="generateUserIdentifier";


    /**
     * Application context shared by all instances; read every time a request URL is built.
     */
    private static Context mContext;
    static int debugCount = 0;

    /**
     * checkAdvOffer calls onResponse with null data and null headers; matchAd and
     * generateUserIdentifier pass the body and the extracted header map.
     */
    public interface onDataReceiveListener {
        void onResponse(@Nullable byte[] data, Map<String, Object> headers);
        void onFailure(ErrorCode errorCode);
    }

    /**
     * Stores the application context rather than the one passed in, so an Activity given here is
     * not held by the static field. Must run before any request method.
     */
    public static void with(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Encodes each key and value as UTF-8 with URLEncoder and joins them as key=value pairs
     * separated by '&', in the map's iteration order. For example, {offer_id: "a b"} gives
     * offer_id=a+b. An empty map gives an empty string, and if UTF-8 is rejected the whole query
     * becomes an empty string.
     */
    private String buildUrlQuery(Map<String, String> urlParams) {
        List<String> urlPairs = new ArrayList<>(urlParams.size());
        for (String key : urlParams.keySet()) {
            try {
                urlPairs.add(URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(urlParams.get(key), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                AgLog.e("Did not recognize UTF-8 encoding", e);
                return "";
            }
        }

        return TextUtils.join("&", urlPairs);
    }

    public interface MatchAdListener extends onDataReceiveListener {
    }


    /**
     * Success requires status 200, NO_ERROR and non-null data, and the headers are reduced by
     * extractHeaderParamsMap first. Anything else, including a 202 that the task itself accepted,
     * goes to onFailure with the task's error code.
     */
    public void matchAd(Map<String, String> query, final MatchAdListener callback) {
        AgLog.d("matchAd request query = " + query);

        final AdApiAsyncTask task = new AdApiAsyncTask();
        task.setListener(new AdApiAsyncTask.Listener() {
            @Override
            public void onResponseReceived(int status, byte[] data, ErrorCode error, Map<String, List<String>> headers) {
                if (status == HttpURLConnection.HTTP_OK && error == ErrorCode.NO_ERROR && data != null) {
                    Map<String, Object> extractHeaders = extractHeaderParamsMap(headers);
                    AgLog.d("matchAd request succeeded with " + data.length + " bytes of data. headers=" + headers);
                    callback.onResponse(data, extractHeaders);
                    // onPostExecute also clears the listener after this callback returns.
                    task.destroy();
                } else {
                    callback.onFailure(error);
                }
            }
        });

        // Gives base + "/matchAd?" + query; an empty query map leaves a bare '?' at the end.
        String url = buildAdServerUrl(MATCH_AD) + "?" + buildUrlQuery(query);

        task.execute(url);
    }


    public interface CheckRewardedListener {
        void onRewardedCompleted(Integer tokensNum, String tokensName);

        void onRewardedPending(Integer nextPollingInSeconds);

        void onRewardedFailed(ErrorCode error);
    }

    /**
     * A task error goes to onRewardedFailed with its error code. Otherwise the HTTP status decides
     * which callback runs.
     */
    public void checkRewarded(String rguid, String offerId, final CheckRewardedListener listener) {
        final AdApiAsyncTask task = new AdApiAsyncTask();
        task.setListener(new AdApiAsyncTask.Listener() {
            @Override
            public void onResponseReceived(int httpCode, byte[] data, ErrorCode error, Map<String, List<String>> headers) {
                if (error != ErrorCode.NO_ERROR) {
                    AgLog.e("Invalid response status: " + error);
                    listener.onRewardedFailed(error);
                    return;
                }

                String dataString;
                try {
                    dataString = new String(data, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    AgLog.e("Invalid encoding, contact ad provider support", e);
                    listener.onRewardedFailed(ErrorCode.RESPONSE_READ_ERROR);
                    return;
                }

                // Stays null when the body is not valid JSON; the switch still runs and falls back
                // to 0 tokens, an empty token name or 0 seconds.
                CheckRewardedResponse responseObj = null;

                try {
                    responseObj = CheckRewardedResponse.fromJson(new JSONObject(dataString));
                } catch (JSONException e) {
                    AgLog.e("Failed to parse JSON from response", e);
                }

                // Reached only when the task reported NO_ERROR, and the task sets an error code
                // for every status other than 200 and 202. 200 goes to onRewardedCompleted with
                // the token count and name; 202 goes to onRewardedPending with the polling delay.
                switch (httpCode) {
                    case HttpURLConnection.HTTP_OK:
                        Integer rewardedTokensNum = (responseObj != null) ? responseObj.getRewardedTokensNum() : 0;
                        String rewardedTokensName = (responseObj != null) ? responseObj.getRewardedTokensName() : "";
                        listener.onRewardedCompleted(rewardedTokensNum, rewardedTokensName);
                        break;
                    case HttpURLConnection.HTTP_ACCEPTED:
                        Integer nextPollingInSeconds = (responseObj != null) ? responseObj.getNextPollingInSeconds() : 0;
                        listener.onRewardedPending(nextPollingInSeconds);
                        break;
                    case HttpURLConnection.HTTP_NOT_FOUND:
                        listener.onRewardedFailed(ErrorCode.RESPONSE_INVALID_STATUS);
                        break;
                    // Other statuses are logged and fail like a 404.
                    default:
                        AgLog.e("Invalid server report status (" + httpCode + ")");
                        listener.onRewardedFailed(ErrorCode.RESPONSE_INVALID_STATUS);
                        break;
                }
            }
        });

        Map<String, String> params = new HashMap<>();
        params.put("rguid", rguid);
        params.put("offer_id", offerId);

        // Sends the rguid and offer_id parameters to the "checkRewarded" endpoint.
        String url = buildAdServerUrl("checkRewarded") + "?" + buildUrlQuery(params);
        task.execute(url);
    }

    /**
     * Calls the endpoint with no query string; success and failure are handled as in matchAd.
     */
    public void generateUserIdentifier(final onDataReceiveListener listener) {
         final AdApiAsyncTask task = new AdApiAsyncTask();
        task.setListener(new AdApiAsyncTask.Listener() {
            @Override
            public void onResponseReceived(int status, byte[] data, ErrorCode error, Map<String, List<String>> headers) {
                if (status == HttpURLConnection.HTTP_OK && error == ErrorCode.NO_ERROR && data != null) {
                    Map<String, Object> extractHeaders = extractHeaderParamsMap(headers);
                    AgLog.d("generateUserIdentifier request succeeded " + data.length + " bytes of data. headers=" + headers);
                    listener.onResponse(data, extractHeaders);
                    task.destroy();
                } else {
                    listener.onFailure(error);
                }
            }
        });

        String url = buildAdServerUrl(GENERATE_USER_IDENTIFIER);
        task.execute(url);
    }

    /**
     * On success only onResponse(null, null) is called, so callers learn that the check passed but
     * get no body or headers.
     */
    public void checkAdvOffer(OfferData offerData,final onDataReceiveListener listener) {
        final AdApiAsyncTask task = new AdApiAsyncTask();
        task.setListener(new AdApiAsyncTask.Listener() {
            @Override
            public void onResponseReceived(int status, byte[] data, ErrorCode error, Map<String, List<String>> headers) {
                if (status == HttpURLConnection.HTTP_OK && error == ErrorCode.NO_ERROR && data != null) {
                    listener.onResponse(null, null);
                    task.destroy();
                } else {
                    listener.onFailure(error);
                }
            }
        });

        Map<String, String> params = new HashMap<>();
        params.put("rguid", offerData.getRguid());
        params.put("offer_id", offerData.getOfferId());
        params.put("adv_offer_id", offerData.getAdvOfferId());
        params.put("adv_offer_payout_id", offerData.getAdvOfferPayoutId());

        // The query is appended inside the endpoint argument, which yields the same
        // base/checkAdvOffer?query shape as appending it afterwards.
        String url = buildAdServerUrl(CHECK_ADV_OFFER + "?" + buildUrlQuery(params));
        task.execute(url);
    }

    /**
     * The listener only detaches itself, so the report's outcome, success or failure, is passed to
     * no caller.
     */
    public void reportRedirectStatus(OfferData offerData, String redirectStatus) {
        final AdApiAsyncTask task = new AdApiAsyncTask();
        task.setListener(new AdApiAsyncTask.Listener() {
            @Override
            public void onResponseReceived(int status, byte[] data, ErrorCode error, Map<String, List<String>> headers) {
                task.destroy();
            }
        });

        Map<String, String> params = new HashMap<>();
        params.put("rguid", offerData.getRguid());
        params.put("offer_id", offerData.getOfferId());
        params.put("adv_offer_id", offerData.getAdvOfferId());
        params.put("adv_offer_payout_id", offerData.getAdvOfferPayoutId());
        params.put("sdk_redirect_status", redirectStatus);

        // Sent to the event server, whose base is the ad server base with "www" replaced by
        // "event".
        String url = buildEventServerUrl(REPORT_REDIRECT_STATUS + "?" + buildUrlQuery(params));
        task.execute(url);
    }

    /**
     * Copies only the header names listed here into a flat map, keyed by the same HttpHeaderParams
     * constants. Numeric headers are parsed by extractHeaderIntValue, and the tilt header is
     * converted by DeviceTilt.fromJavascriptString. A header that is missing, or numeric but
     * unparseable, is left out rather than stored as null, and a null header map gives an empty
     * map.
     */
    private Map<String, Object> extractHeaderParamsMap(@Nullable Map<String, List<String>> httpHeaders) {
        Map<String, Object> extractedHeaders = new HashMap<>();

        if (httpHeaders != null) {
            String noMatchRequestPlan = extractHeaderValue(httpHeaders, HttpHeaderParams.HTTP_HEADER_NO_MATCH_REQUEST_PLAN);
            if (noMatchRequestPlan != null) {
                extractedHeaders.put(HttpHeaderParams.HTTP_HEADER_NO_MATCH_REQUEST_PLAN, noMatchRequestPlan);
            }

            Integer trackingTimeout = extractHeaderIntValue(httpHeaders, HttpHeaderParams.HTTP_HEADER_TRACKING_LINK_MAX_WAIT);
            if (trackingTimeout != null) {
                extractedHeaders.put(HttpHeaderParams.HTTP_HEADER_TRACKING_LINK_MAX_WAIT, trackingTimeout);
            }

            Integer sendSuccessRedirectStatusReport = extractHeaderIntValue(httpHeaders, HttpHeaderParams.HTTP_HEADER_SEND_SUCCESS_REDIRECT_STATUS_FLAG);
            if (sendSuccessRedirectStatusReport != null) {
                extractedHeaders.put(HttpHeaderParams.HTTP_HEADER_SEND_SUCCESS_REDIRECT_STATUS_FLAG, sendSuccessRedirectStatusReport);
            }

            Integer videoCacheLimit = extractHeaderIntValue(httpHeaders, HttpHeaderParams.HTTP_HEADER_VIDEO_CACHE_LIMIT);
            if (videoCacheLimit != null) {
                extractedHeaders.put(HttpHeaderParams.HTTP_HEADER_VIDEO_CACHE_LIMIT, videoCacheLimit);
            }

            String videoTilt = extractHeaderValue(httpHeaders, HttpHeaderParams.HTTP_HEADER_VIDEO_TILT);
            if (videoTilt != null) {
                extractedHeaders.put(HttpHeaderParams.HTTP_HEADER_VIDEO_TILT, DeviceTilt.fromJavascriptString(videoTilt));
            }

            String playTimeframeType = extractHeaderValue(httpHeaders, HttpHeaderParams.HTTP_HEADER_VIDEO_PLAY_TIMEFRAME_TYPE);
            if (playTimeframeType != null) {
                extractedHeaders.put(HttpHeaderParams.HTTP_HEADER_VIDEO_PLAY_TIMEFRAME_TYPE, playTimeframeType);
            }

            Integer playTimeframeCount = extractHeaderIntValue(httpHeaders, HttpHeaderParams.HTTP_HEADER_VIDEO_PLAY_TIMEFRAME_COUNT);
            if (playTimeframeCount != null) {
                extractedHeaders.put(HttpHeaderParams.HTTP_HEADER_VIDEO_PLAY_TIMEFRAME_COUNT, playTimeframeCount);
            }

            Integer playTimeframeLimit = extractHeaderIntValue(httpHeaders, HttpHeaderParams.HTTP_HEADER_VIDEO_PLAY_TIMEFRAME_LIMIT);
            if (playTimeframeLimit != null) {
                extractedHeaders.put(HttpHeaderParams.HTTP_HEADER_VIDEO_PLAY_TIMEFRAME_LIMIT, playTimeframeLimit);
            }

            String orientation = extractHeaderValue(httpHeaders, HttpHeaderParams.HTTP_HEADER_VIDEO_FORCE_ORIENTATION);
            if (orientation != null) {
                extractedHeaders.put(HttpHeaderParams.HTTP_HEADER_VIDEO_FORCE_ORIENTATION, orientation);
            }

            Integer rewardedTokensNum = extractHeaderIntValue(httpHeaders, HttpHeaderParams.HTTP_HEADER_REWARDED_VIDEO_CURRENCY_AMOUNT);
            if (rewardedTokensNum != null) {
                extractedHeaders.put(HttpHeaderParams.HTTP_HEADER_REWARDED_VIDEO_CURRENCY_AMOUNT, rewardedTokensNum);
            }

            String rewardedTokensName = extractHeaderValue(httpHeaders, HttpHeaderParams.HTTP_HEADER_REWARDED_VIDEO_CURRENCY_NAME);
            if (rewardedTokensName != null) {
                extractedHeaders.put(HttpHeaderParams.HTTP_HEADER_REWARDED_VIDEO_CURRENCY_NAME, rewardedTokensName);
            }

            Integer rewardedVideoPlayFreq = extractHeaderIntValue(httpHeaders, HttpHeaderParams.HTTP_HEADER_REWARDED_VIDEO_PLAY_FREQ);
            if (rewardedVideoPlayFreq != null) {
                extractedHeaders.put(HttpHeaderParams.HTTP_HEADER_REWARDED_VIDEO_PLAY_FREQ, rewardedVideoPlayFreq);
            }

            Integer matchResponseExpiration = extractHeaderIntValue(httpHeaders, HttpHeaderParams.HTTP_HEADER_VIDEO_MATCH_RES_EXP);
            if (matchResponseExpiration != null) {
                extractedHeaders.put(HttpHeaderParams.HTTP_HEADER_VIDEO_MATCH_RES_EXP, matchResponseExpiration);
            }
        }
        return extractedHeaders;
    }

    /**
     * Returns null when the header is absent or its first value is not a decimal integer. For
     * example, "30" gives 30, while "30s" makes Integer.valueOf throw and gives null.
     */
    private Integer extractHeaderIntValue(@Nullable Map<String, List<String>> httpHeaders, String key) {
        Integer extractedHeaderInt = null;

        String extractedHeaderString = extractHeaderValue(httpHeaders, key);
        if (extractedHeaderString != null) {
            try {
                extractedHeaderInt = Integer.valueOf(extractedHeaderString);
            } catch (Exception ignored) {
            }
        }

        return extractedHeaderInt;
    }

    /**
     * Returns the first value when a header appears more than once, after logging a warning.
     * Returns null when the map is null or the header is absent or has no values.
     */
    private String extractHeaderValue(@Nullable Map<String, List<String>> httpHeaders, String key) {
        String extractedHeaderValue = null;

        if (httpHeaders == null) return extractedHeaderValue;

        List<String> extractedHeaders = httpHeaders.get(key);
        if (extractedHeaders == null || extractedHeaders.size() == 0) {
            return extractedHeaderValue;
        } else if (extractedHeaders.size() > 1) {
            AgLog.w("Multiple " + key + " HTTP headers in response");
        }

        try {
            extractedHeaderValue = extractedHeaders.get(0);
        } catch (NumberFormatException ignored) {
            AgLog.w("Invalid value in HTTP header " + key + ": " + extractedHeaders.get(0));
        }

        return extractedHeaderValue;
    }

    private String buildAdServerUrl(String endPoint) {
        return getAdServerBaseApiUrl() + "/" + endPoint;
    }

    private String buildEventServerUrl(String endPoint) {
        return getEventServerBaseApiUrl() + "/" + endPoint;
    }

    private String getAdServerBaseApiUrl() {
        return getServerBaseApiUrl(false);
    }

    private String getEventServerBaseApiUrl() {
        return getServerBaseApiUrl(true);
    }

    private String getServerBaseApiUrl(boolean isEventServer) {
        // Thrown from the calling request method before its task is executed, so no request is
        // sent and no listener is called.
        if (mContext == null)
            throw new NullPointerException("AdApiServiceSimple is not initialized. " +
                    "Initialize using AdApiServiceSimple.with(context) before use");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        String serverUrl = prefs.getString("ad_server", AD_SERVER_BASE_API_URL);
        if (TextUtils.isEmpty(serverUrl)) serverUrl = AD_SERVER_BASE_API_URL;
        if (isEventServer) serverUrl = serverUrl.replace("www", "event");
        return serverUrl;
    }
    private static List getListOfAllAppInstallOnDevice() {

        List<ApplicationInfo> installedPackages;
        if (mContext != null) {
            final PackageManager pm = mContext.getPackageManager();
            //get a list of installed apps.
            installedPackages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            for (ApplicationInfo packageInfo : installedPackages) {
                AgLog.d("Installed package :" + packageInfo.packageName);
                AgLog.d("Source dir : " + packageInfo.sourceDir);
                AgLog.d("Launch Activity :" + pm.getLaunchIntentForPackage(packageInfo.packageName));
                AgLog.d("permission :" + packageInfo.permission);
                AgLog.d("target Sdk Version :" + packageInfo.targetSdkVersion);
            }
            return installedPackages;
        } else return null;
    }
}
