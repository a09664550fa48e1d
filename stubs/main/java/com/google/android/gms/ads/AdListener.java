/* Stand-in for AdMob's ad listener (ads are not served here): a() is closed, d() is loaded. */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void a() {
	}

	public void d() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
