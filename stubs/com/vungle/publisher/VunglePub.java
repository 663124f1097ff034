// Stand-in for the Vungle publisher SDK, which Maven Central does not serve: it never has an ad.
package com.vungle.publisher;

public class VunglePub {
	private static final VunglePub instance = new VunglePub();

	public static VunglePub getInstance() {
		return instance;
	}

	public void onPause() {}

	public void onResume() {}

	/**
	 * Always false, unlike Vungle when ready.
	 */
	public boolean isAdPlayable() {
		return false;
	}

	public void playAd() {}
}
