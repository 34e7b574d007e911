/*
 * Stand-in for Play licensing's obfuscator of the cached licence answer. The stand-in policy caches
 * nothing, so it only keeps what it is made from.
 */
package com.google.android.vending.licensing;

public class AESObfuscator {

	private final byte[] mSalt;
	private final String mApplicationId;
	private final String mDeviceId;

	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
		mSalt = salt.clone();
		mApplicationId = applicationId;
		mDeviceId = deviceId;
	}
}
