/*
 * Stand-in for AdMob's banner view (ads are not served here): a solid placeholder of the banner's
 * size that prints when it is shown or hidden.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {
	private String adUnitId;
	private AdSize adSize = AdSize.BANNER;
	private boolean loaded;

	public AdView(Context context) {
		super(context);
		setBackgroundColor(Color.rgb(255, 160, 0));
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public void loadAd(AdRequest request) {
		// Only sets a flag, while AdMob's view requests an ad from the network here.
		loaded = true;
	}

	@Override
	public void setVisibility(int visibility) {
		if (visibility != getVisibility())
			System.out.println("banner " + adSize.width + "x" + adSize.height + " " + adUnitId + (visibility == VISIBLE ? " shown" : " hidden") + (loaded ? "" : " (no ad loaded)"));
		super.setVisibility(visibility);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension((int) (adSize.width * density), (int) (adSize.height * density));
	}
}
