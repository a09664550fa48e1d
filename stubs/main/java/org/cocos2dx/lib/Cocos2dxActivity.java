/*
 * Stand-in for the cocos2d-x engine's activity (the engine itself is not rebuilt here, and there
 * is no renderer): it keeps the running activity for getContext(), shows the game view from
 * onCreateView() in a frame, and declares the engine hooks that the game calls on the activity.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public abstract class Cocos2dxActivity extends Activity {
	private static Cocos2dxActivity sContext;

	public static Context getContext() {
		return sContext;
	}

	// The stand-in has no system bars to show or hide.
	public void setEnableVirtualButton(boolean value) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
		// Only builds the view; cocos2d-x's onCreate also loads the game's native libraries.
		FrameLayout frameLayout = new FrameLayout(this);
		frameLayout.addView(onCreateView());
		setContentView(frameLayout);
	}

	public Cocos2dxGLSurfaceView onCreateView() {
		return new Cocos2dxGLSurfaceView(this);
	}

	public abstract void requestPurchase(String payload, int index);

	public abstract int getConfigValue();

	public abstract void requestLargeBanner();

	public abstract void requestLargeBanner2();

	public abstract void requestInterstitial();

	public abstract void sendSubscriptionFlag(int flag);
}
