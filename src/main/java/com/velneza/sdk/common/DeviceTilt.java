package com.velneza.sdk.common;

import java.util.Locale;

/**
 * For each constant the lowercased name equals mValue, so toJavascriptString output parses back to
 * the same constant. Null or unknown text gives UNKNOWN.
 */
public enum DeviceTilt {
    PORTRAIT("portrait"),
    LANDSCAPE("landscape"),
    UNKNOWN("unknown");

    private final String mValue;

    DeviceTilt(String value){
        mValue = value;
    }

    /**
     * Gets an {@link DeviceTilt} instance converted to a JavaScript compatible string.
     */
    public String toJavascriptString() {
        return this.toString().toLowerCase(Locale.US);
    }

    /**
     * Tries parsing a {@link DeviceTilt} instance from the string provided. If this is unrecognized,
     * it will return {@link DeviceTilt#UNKNOWN}.
     */
    public static DeviceTilt fromJavascriptString(String str) {

        if( str != null ){
            for( DeviceTilt d : DeviceTilt.values() ){
                if( d.mValue.equalsIgnoreCase(str) ) return d;
            }
            return UNKNOWN;
        } else return UNKNOWN;

    }
}
