/*
 * Stand-in for cocos2d-x's helper: it follows the activity's resume and pause.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.util.Log;

public class Cocos2dxHelper {

	private static boolean sActive;

	/** The listener is the engine's; callers pass null. */
	public static void init(Context context, Object listener) {
		// This only logs, unlike cocos2d-x, whose init sets up the engine's Java side.
		Log.i("Cocos2dxHelper", "init " + context.getPackageName());
	}

	public static void onResume() {
		sActive = true;
		Log.i("Cocos2dxHelper", "onResume");
	}

	public static void onPause() {
		sActive = false;
		Log.i("Cocos2dxHelper", "onPause");
	}

	public static boolean isActive() {
		return sActive;
	}
}
