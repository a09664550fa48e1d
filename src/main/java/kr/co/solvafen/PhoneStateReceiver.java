/*
 * Reads the call state from a phone-state broadcast and drives the view returned by
 * Cocos2dxGLSurfaceView.getInstance(): ringing or off-hook pauses it, and idle resumes it. A
 * missing state extra, or no view yet, makes the broadcast do nothing, and any other state is
 * ignored.
 */
package kr.co.solvafen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/** Pauses the game while a call rings or is taken, and resumes it when the phone is idle again. */
public class PhoneStateReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		Cocos2dxGLSurfaceView gameView = Cocos2dxGLSurfaceView.getInstance();
		if (gameView == null || state == null)
			return;
		if (state.equals(TelephonyManager.EXTRA_STATE_RINGING) || state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
			gameView.onPause();
		else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE))
			gameView.onResume();
	}
}
