/*
 * Runs the game under Robolectric as Android and the native game would, with every stand-in in
 * place: the store's billing service bound, the game server started. The start and the tests
 * launch the game through it.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;

import kr.co.solvafen.flyingdefense;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowLooper;

public final class Game {
	public static GameServer server;
	private static IntentSenderRequest answered;

	private Game() {
	}

	public static ActivityController<flyingdefense> launch() throws IOException {
		if (server == null)
			server = GameServer.start();
		StoreBillingService.reset();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", StoreBillingService.class.getName()),
				Robolectric.setupService(StoreBillingService.class).onBind(null));
		ActivityController<flyingdefense> controller = Robolectric.buildActivity(flyingdefense.class).setup();
		run(controller.get());
		return controller;
	}

	/**
	 * Runs the main looper until the app is quiet (its billing threads report back through it),
	 * and answers the store's purchase screen as the store stand-in says.
	 */
	public static void run(Activity activity) {
		ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
		for (int quiet = 0; quiet < 5; quiet++) {
			if (!mainLooper.isIdle() || answerPurchaseScreen(activity)) {
				mainLooper.idle();
				quiet = 0;
			}
			for (Thread thread : Thread.getAllStackTraces().keySet())
				if (thread.getName().startsWith("BillingHelper"))
					quiet = 0;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	private static boolean answerPurchaseScreen(Activity activity) {
		IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		if (request == null || request == answered)
			return false;
		answered = request;
		Intent screen = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
		ActivityResult result = StoreBillingService.answer(screen);
		shadowOf(activity).callOnActivityResult(request.requestCode, result.getResultCode(), result.getResultData());
		return true;
	}
}
