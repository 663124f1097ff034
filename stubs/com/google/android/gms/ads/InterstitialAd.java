// Stand-in for the AdMob interstitial, which Maven Central does not serve: it never has an ad.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
	public InterstitialAd(Context context) {}

	public void setAdUnitId(String adUnitId) {}

	public void loadAd(AdRequest request) {}

	/**
	 * Always false, unlike AdMob after loading.
	 */
	public boolean isLoaded() {
		return false;
	}

	public void show() {}
}
