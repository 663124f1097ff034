// Stand-in for the AdMob ad request, which Maven Central does not serve.
package com.google.android.gms.ads;

public class AdRequest {
	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
