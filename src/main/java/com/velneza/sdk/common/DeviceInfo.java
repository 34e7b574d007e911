package com.velneza.sdk.common;

import android.support.annotation.Nullable;

/**
 * Defines the device types known to the SDK.
 */
public enum DeviceInfo {
    IPHONE("iphone"),
    IPAD("ipad"),
    IPOD("ipod"),
    ANDROID_PHONE("android"),
    ANDROID_TABLET("android_tablet"),
    UNKNOWN("unknown");

    private final String mType;

    DeviceInfo(String type){
        mType = type;

    }

    public String getType(){
        return mType;
    }

    /**
     * Gets an {@link DeviceInfo} instance converted to a JavaScript compatible string.
     */
    public String toJavascriptString() {
        // The type string that fromJavascriptString matches, so ANDROID_PHONE gives "android" and
        // parses back.
        return getType();
    }

    /**
     * Tries parsing a {@link DeviceInfo} instance from the string provided. If this is unrecognized,
     * it will return {@link DeviceInfo#UNKNOWN}.
     */
    public static DeviceInfo fromJavascriptString(@Nullable String str) {

        if (str != null) {
            for( DeviceInfo d : DeviceInfo.values() ) {
                // Matches mType ignoring case. Null or unmatched input yields UNKNOWN, never null.
                if( d.getType().equalsIgnoreCase(str) ) {
                    return d;
                }
            }
            return UNKNOWN;
        } else {
            return UNKNOWN;
        }

    }

}
