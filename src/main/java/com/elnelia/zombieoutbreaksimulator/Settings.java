/*
 * Opens the app-private preferences file named "Settings" once, in the constructor; it is separate
 * from the purchase manager's "IAPManager" file.
 */
package com.elnelia.zombieoutbreaksimulator;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The game's settings store: the app's shared preferences, handed to the native side through
 * NativeBridge.
 */
public class Settings {

	private SharedPreferences _sharedPreferences;

	public Settings(Context context) {
		_sharedPreferences = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
	}
}
