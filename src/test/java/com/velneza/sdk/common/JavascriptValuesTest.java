/*
 * Checks the ad SDK's AdType, DeviceInfo and DeviceTilt against their JavaScript text.
 * toJavascriptString gives lower case, and fromJavascriptString reads text back regardless of
 * case. Null or unmatched text becomes UNKNOWN.
 */
package com.velneza.sdk.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JavascriptValuesTest {

	@Test
	public void valuesConvertToAndFromJavascriptStrings() {
		assertEquals("video_mpu", AdType.VIDEO_MPU.toJavascriptString());
		// Mixed case still matches.
		assertEquals(AdType.VIDEO_MPU, AdType.fromJavascriptString("Video_MPU"));
		assertEquals("android_tablet", DeviceInfo.ANDROID_TABLET.toJavascriptString());
		// The phone value is read from "ANDROID", so a value's text does not always follow its
		// constant name.
		assertEquals(DeviceInfo.ANDROID_PHONE, DeviceInfo.fromJavascriptString("ANDROID"));
		assertEquals(DeviceInfo.ANDROID_PHONE, DeviceInfo.fromJavascriptString(DeviceInfo.ANDROID_PHONE.toJavascriptString()));
		assertEquals(DeviceTilt.LANDSCAPE, DeviceTilt.fromJavascriptString(DeviceTilt.LANDSCAPE.toJavascriptString()));
	}

	@Test
	public void nullOrUnknownTextIsUnknown() {
		assertEquals(AdType.UNKNOWN, AdType.fromJavascriptString(null));
		assertEquals(AdType.UNKNOWN, AdType.fromJavascriptString("popup"));
		assertEquals(DeviceInfo.UNKNOWN, DeviceInfo.fromJavascriptString(null));
		// Even the constant's name in lower case is not the phone value's text, so it reads as
		// UNKNOWN.
		assertEquals(DeviceInfo.UNKNOWN, DeviceInfo.fromJavascriptString("android_phone"));
		assertEquals(DeviceTilt.UNKNOWN, DeviceTilt.fromJavascriptString(null));
		assertEquals(DeviceTilt.UNKNOWN, DeviceTilt.fromJavascriptString("upside down"));
	}
}
