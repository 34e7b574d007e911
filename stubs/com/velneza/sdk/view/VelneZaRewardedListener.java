/*
 * Stand-in for the VelneZa ad SDK's rewarded video listener (the SDK's own classes in src/main/java
 * are of another version).
 */
package com.velneza.sdk.view;

public interface VelneZaRewardedListener {
	void onAdClicked();
	void onAdClosed();
	void onAdLoadingFailed();
	void onAdLoadingSucceeded();
	void onRewardedSucceeded(int rewardAmount, String rewardType);
}
