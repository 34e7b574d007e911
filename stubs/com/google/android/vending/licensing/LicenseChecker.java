/*
 * Stand-in for Play licensing's checker. The Play Store's licence server cannot be had here, so every
 * check is refused: the callback's dontAllow runs on the main thread, as a server's answer would
 * arrive after the call.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class LicenseChecker {

	/** The reason given with a refusal. */
	public static final int NOT_LICENSED = 0x0231;

	public LicenseChecker(Context context, APKExpansionPolicy policy, String encodedPublicKey) {
	}

	public void checkAccess(final LicenseCheckerCallback callback) {
		Log.i("LicenseChecker", "Licence check: not licensed");
		// Main thread here; the library calls back on a background thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.dontAllow(NOT_LICENSED);
			}
		});
	}
}
