/*
 * The start: launches flyingdefense under Robolectric with every stand-in in place, then runs one
 * line of standard input at a time until it ends, as the native game would: a private static
 * callback of Natives by its name (show_bannerView_Title 10 20), an engine hook on the activity
 * (requestPurchase p1 3), or yes / no to press the shown dialog's buttons. After each line it
 * prints what the app did; the stand-ins print what they were asked.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import kr.co.solvafen.flyingdefense;
import kr.co.solvafen.jni.Natives;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs as a single JUnit test under Robolectric so that the activity and its shadows exist, and
 * main exits with 0 only when that test passes. Each input line goes first to a dialog button,
 * then to a private static Natives method, then to an abstract Cocos2dxActivity method, and the
 * main looper is then run until quiet before reporting.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	private flyingdefense activity;
	private AlertDialog reportedDialog;

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		activity = Game.launch().get();
		System.out.println("game started");
		report();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			String[] words = line.trim().split("\\s+");
			if (words[0].isEmpty())
				continue;
			System.out.println("> " + line.trim());
			try {
				execute(words[0], Arrays.copyOfRange(words, 1, words.length));
			} catch (InvocationTargetException e) {
				System.out.println("error: " + e.getCause());
			} catch (Exception e) {
				System.out.println("error: " + e.getMessage());
			}
			Game.run(activity);
			report();
		}
		Game.server.stop();
	}

	private void execute(String name, String[] args) throws Exception {
		if (name.equals("yes") || name.equals("no")) {
			press(name.equals("yes") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE, args);
			return;
		}
		for (Method method : Natives.class.getDeclaredMethods())
			if (method.getName().equals(name) && Modifier.isPrivate(method.getModifiers()) && Modifier.isStatic(method.getModifiers())) {
				call(method, null, args);
				return;
			}
		for (Method method : Cocos2dxActivity.class.getDeclaredMethods())
			if (method.getName().equals(name) && Modifier.isAbstract(method.getModifiers())) {
				call(method, Cocos2dxActivity.getContext(), args);
				return;
			}
		throw new IllegalArgumentException("unknown command " + name);
	}

	private static void call(Method method, Object target, String[] args) throws Exception {
		Class<?>[] types = method.getParameterTypes();
		if (types.length != args.length)
			throw new IllegalArgumentException(method.getName() + " takes " + types.length + " arguments, not " + args.length);
		Object[] values = new Object[args.length];
		for (int i = 0; i < args.length; i++)
			values[i] = types[i] == int.class ? Integer.valueOf(args[i]) : args[i];
		method.setAccessible(true);
		Object result = method.invoke(target, values);
		if (method.getReturnType() != void.class)
			System.out.println(method.getName() + " returned " + result);
	}

	private static void press(int which, String[] args) {
		if (args.length > 0)
			throw new IllegalArgumentException("yes and no take no arguments");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		Button button = dialog == null || !dialog.isShowing() ? null : dialog.getButton(which);
		if (button == null || button.getVisibility() != View.VISIBLE)
			throw new IllegalArgumentException("no dialog with that button is shown");
		System.out.println("pressed " + button.getText());
		button.performClick();
	}

	// Prints a newly shown dialog and the activities started since the last line.
	private void report() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog != reportedDialog && dialog.isShowing()) {
			reportedDialog = dialog;
			StringBuilder text = new StringBuilder("dialog shown: ");
			text.append(shadowOf(dialog).getTitle()).append(" / ").append(shadowOf(dialog).getMessage());
			for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL }) {
				Button button = dialog.getButton(which);
				if (button != null && button.getVisibility() == View.VISIBLE)
					text.append(" [").append(button.getText()).append("]");
			}
			System.out.println(text);
		}
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;)
			System.out.println("activity started: " + intent.getAction() + (intent.getData() == null ? "" : " " + intent.getData()));
	}
}
