/*
 * Stand-in for Play licensing's obfuscator of the cached licence answer. The stand-in policy caches
 * nothing, so there is nothing to obfuscate.
 */
package com.google.android.vending.licensing;

public class AESObfuscator {

	/**
	 * All arguments are ignored and no key is derived.
	 */
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
