/* Stand-in for AdMob's ad size (ads are not served here): e is a banner, i a large banner. */
package com.google.android.gms.ads;

public final class AdSize {
	public static final AdSize e = new AdSize(320, 50);
	public static final AdSize i = new AdSize(300, 250);

	final int width;
	final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
