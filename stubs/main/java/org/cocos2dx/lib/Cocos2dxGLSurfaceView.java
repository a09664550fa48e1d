/*
 * Stand-in for the cocos2d-x engine's game view (no renderer and no render thread): pausing and
 * resuming it pauses and resumes the game, which is all that the activity asks of it.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
	private static Cocos2dxGLSurfaceView sInstance;
	private boolean mPaused;

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
		sInstance = this;
	}

	public static Cocos2dxGLSurfaceView getInstance() {
		return sInstance;
	}

	public boolean isPaused() {
		return mPaused;
	}

	@Override
	public void onPause() {
		// cocos2d-x queues the pause to its GL thread; this only sets the flag and prints.
		mPaused = true;
		System.out.println("game paused");
	}

	@Override
	public void onResume() {
		mPaused = false;
		System.out.println("game resumed");
	}
}
