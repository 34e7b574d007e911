/*
 * Stand-in for the RateMeMaybe rating prompt. It counts launches and days since the first launch and,
 * once both reach their minimums, shows a dialog whose buttons rate the app (its store page), ask
 * again later (after the next minimums) or never ask again.
 */
package com.kopfgeldjaeger.ratememaybe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class RateMeMaybe {

	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	private final Activity mActivity;
	private final SharedPreferences mPreferences;
	private String mDialogTitle = "Rate this app";
	private String mDialogMessage = "";
	private int mMinLaunchesUntilInitialPrompt;
	private int mMinDaysUntilInitialPrompt;
	private int mMinLaunchesUntilNextPrompt;
	private int mMinDaysUntilNextPrompt;

	public RateMeMaybe(Activity activity) {
		mActivity = activity;
		mPreferences = activity.getSharedPreferences("ratememaybe", Context.MODE_PRIVATE);
	}

	public void setDialogTitle(String title) {
		mDialogTitle = title;
	}

	public void setDialogMessage(String message) {
		mDialogMessage = message;
	}

	public void setPromptMinimums(int minLaunchesUntilInitialPrompt, int minDaysUntilInitialPrompt,
			int minLaunchesUntilNextPrompt, int minDaysUntilNextPrompt) {
		mMinLaunchesUntilInitialPrompt = minLaunchesUntilInitialPrompt;
		mMinDaysUntilInitialPrompt = minDaysUntilInitialPrompt;
		mMinLaunchesUntilNextPrompt = minLaunchesUntilNextPrompt;
		mMinDaysUntilNextPrompt = minDaysUntilNextPrompt;
	}

	/** Counts this launch and shows the prompt once the minimums are reached. */
	public void run() {
		if (mPreferences.getBoolean("never", false)) {
			return;
		}
		long now = System.currentTimeMillis();
		int launches = mPreferences.getInt("launches", 0) + 1;
		// the first launch, or the last time the user asked to be prompted later
		long since = mPreferences.getLong("since", now);
		mPreferences.edit().putInt("launches", launches).putLong("since", since).apply();

		boolean promptedBefore = mPreferences.getBoolean("prompted", false);
		int minLaunches = promptedBefore ? mMinLaunchesUntilNextPrompt : mMinLaunchesUntilInitialPrompt;
		int minDays = promptedBefore ? mMinDaysUntilNextPrompt : mMinDaysUntilInitialPrompt;
		if (launches >= minLaunches && (now - since) / DAY_MILLIS >= minDays) {
			showDialog();
		}
	}

	private void showDialog() {
		new AlertDialog.Builder(mActivity)
				.setTitle(mDialogTitle)
				.setMessage(mDialogMessage)
				.setPositiveButton("Rate it", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mPreferences.edit().putBoolean("never", true).apply();
						Uri page = Uri.parse("market://details?id=" + mActivity.getPackageName());
						mActivity.startActivity(new Intent(Intent.ACTION_VIEW, page));
					}
				})
				.setNeutralButton("Not now", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mPreferences.edit().putInt("launches", 0).putLong("since", System.currentTimeMillis())
								.putBoolean("prompted", true).apply();
					}
				})
				.setNegativeButton("Never", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mPreferences.edit().putBoolean("never", true).apply();
					}
				})
				.show();
	}
}
