// Stand-in for the Appnext interstitial, which Maven Central does not serve: it never has an ad.
package com.appnext.ads.interstitial;

import android.content.Context;

import com.appnext.core.callbacks.OnAdError;

public class Interstitial {
	public Interstitial(Context context, String placementId) {}

	public void loadAd() {}

	/**
	 * Always false; Appnext's becomes true once loaded.
	 */
	public boolean isAdLoaded() {
		return false;
	}

	public void showAd() {}

	public void setOnAdErrorCallback(OnAdError callback) {}
}
