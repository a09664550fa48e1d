/*
 * Stand-in for AdMob's interstitial (ads are not served here): loading marks it loaded and tells
 * the listener; show() shows it, then closes it, which tells the listener too.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
	private String adUnitId;
	private AdListener listener;
	private boolean loaded;
	private int timesShown;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		loaded = true;
		System.out.println("interstitial " + adUnitId + " loaded");
		if (listener != null)
			listener.onAdLoaded();
	}

	public boolean isLoaded() {
		return loaded;
	}

	public int timesShown() {
		return timesShown;
	}

	/**
	 * Closes at once, even unloaded; AdMob shows only a loaded ad, until the user closes it.
	 */
	public void show() {
		loaded = false;
		timesShown++;
		System.out.println("interstitial " + adUnitId + " shown");
		System.out.println("interstitial " + adUnitId + " closed");
		if (listener != null)
			listener.onAdClosed();
	}
}
