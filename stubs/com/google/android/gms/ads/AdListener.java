/*
 * Stand-in for Google's AdMob SDK (an ad service, not rebuilt here):
 * the listener that ToastAdListener extends.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdOpened() {
	}

	public void onAdClosed() {
	}

	public void onAdLeftApplication() {
	}
}
