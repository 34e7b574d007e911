package com.velneza.sdk.common;

import java.util.Locale;

/**
 * Defines the types of ads supported by the SDK.
 */
public enum AdType {
    UNKNOWN("unknown"),
    MPU("mpu"),
    BANNER("banner"),
    ICON("icon"),
    INTERSTITIAL("interstitial"),
    VIDEO("video"),
    VIDEO_MPU("video_mpu"),
    VIDEO_ICON("video_icon");

    private final String mType;

    AdType(String type){
        mType = type;

    }

    public String getType(){
        return mType;
    }

    /**
     * Gets an {@link AdType} instance converted to a lowercase JavaScript compatible string.
     */
    public String toJavascriptString() {
        // Built from the constant name, not mType, but for every constant here the two match, e.g.
        // VIDEO_MPU gives "video_mpu". Locale.US keeps the lowercasing independent of the device
        // locale.
        return this.toString().toLowerCase(Locale.US);
    }

    /**
     * Tries parsing a {@link AdType} instance from a string, ignoring case. If this is unrecognized,
     * it will return {@link AdType#UNKNOWN}.
     */
    public static AdType fromJavascriptString(String str) {

        if (str != null) {
            for( AdType a : AdType.values() ) {
                // Matches mType ignoring case. Null or unmatched input yields UNKNOWN, never null.
                if( a.getType().equalsIgnoreCase(str) ) {
                    return a;
                }
            }
            return UNKNOWN;
        } else {
            return UNKNOWN;
        }

    }

}
