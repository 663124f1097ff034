// Stand-in for the Appnext error callback, which Maven Central does not serve.
package com.appnext.core.callbacks;

public interface OnAdError {
	void adError(String error);
}
