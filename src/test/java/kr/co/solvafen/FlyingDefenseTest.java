/*
 * Robolectric tests that drive the flyingdefense activity through the entry points the native game
 * uses: private static Natives callbacks invoked by reflection, activity.requestPurchase and
 * phone-state broadcasts. Each test starts with launch(), which clears the recorded NativeGame,
 * FlurryAgent and AchievementsClient call lists, starts the activity and moves what the game was
 * told during startup into toldOnLaunch. After each action the helpers call Game.run(activity)
 * before any assertion, and restore() resets the static Flurry switch and the default locale that
 * some tests change.
 */
package kr.co.solvafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.games.AchievementsClient;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kr.co.solvafen.billing.BillingResult;
import kr.co.solvafen.billing.PurchaseRecord;
import kr.co.solvafen.jni.Natives;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Game;
import standin.NativeGame;
import standin.StoreBillingService;

/**
 * Robolectric records bound services, registered receivers, started activities and dialogs, and
 * the assertions read these through shadowOf.
 */
@RunWith(RobolectricTestRunner.class)
public class FlyingDefenseTest {
	private ActivityController<flyingdefense> controller;
	private flyingdefense activity;
	private List<String> toldOnLaunch;

	/**
	 * The recorded call lists are static and outlive each test, so they are cleared first;
	 * NativeGame.told is cleared again after launch, so tests see only what their own actions tell
	 * the game.
	 */
	private void launch() throws Exception {
		NativeGame.told.clear();
		FlurryAgent.calls.clear();
		AchievementsClient.unlocked.clear();
		controller = Game.launch();
		activity = controller.get();
		toldOnLaunch = new ArrayList<String>(NativeGame.told);
		NativeGame.told.clear();
	}

	@After
	public void restore() {
		// Undoes the static changes that tests make, so a later test sees Flurry enabled and an
		// English default locale, which the first test's "sendParam1 en" assumes.
		Natives.flurryEnabled = true;
		Locale.setDefault(Locale.ENGLISH);
	}

	// Calls a private static callback of Natives by its name, as the native game does, then lets the app run.
	private Object callback(String name, Object... args) throws Exception {
		// Picks the first declared method with this name, ignoring parameter types. invoke gets
		// null as its receiver because the callbacks are static, and it returns boxed results,
		// such as checkGoogleLogin's 0 or 1.
		for (Method method : Natives.class.getDeclaredMethods())
			if (method.getName().equals(name)) {
				method.setAccessible(true);
				Object result = method.invoke(null, args);
				Game.run(activity);
				return result;
			}
		throw new NoSuchMethodException(name);
	}

	/**
	 * Purchases enter through the activity rather than through Natives, and the app then runs as
	 * it does after a callback.
	 */
	private void requestPurchase(String payload, int index) {
		activity.requestPurchase(payload, index);
		Game.run(activity);
	}

	// The banners in the order the activity adds them: top right, top left, top centre, top left 2,
	// bottom left, bottom centre, then the two large banners.
	private List<AdView> banners() {
		// Only direct children of the content view are scanned, so index i is the i-th AdView
		// child; indices 6 and 7 are the two large banners.
		ViewGroup content = activity.findViewById(android.R.id.content);
		List<AdView> banners = new ArrayList<AdView>();
		for (int i = 0; i < content.getChildCount(); i++)
			if (content.getChildAt(i) instanceof AdView)
				banners.add((AdView) content.getChildAt(i));
		return banners;
	}

	/**
	 * Gives indices into banners(); for example, [0, 6] when the top right banner and the first
	 * large banner show.
	 */
	private List<Integer> visibleBanners() {
		List<Integer> visible = new ArrayList<Integer>();
		for (int i = 0; i < banners().size(); i++)
			if (banners().get(i).getVisibility() == View.VISIBLE)
				visible.add(i);
		return visible;
	}

	@Test
	public void startSendsTheLocaleHidesTheBannersAndSetsUpBillingUntilDestroyed() throws Exception {
		// Startup tells the game "sendParam1 en", adds eight hidden banners, loads both
		// interstitials and gives the billing helper NativeGame.storePublicKey(), which is read
		// from the helper's private field by reflection. Exactly one service binding and one
		// phone-state receiver exist; destroying the activity ends the Flurry session, unbinds
		// that service and unregisters the receiver.
		launch();
		assertEquals(Arrays.asList("sendParam1 en"), toldOnLaunch);
		assertEquals(8, banners().size());
		assertEquals(Arrays.asList(), visibleBanners());
		assertTrue(flyingdefense.interstitialAd.isLoaded() && flyingdefense.interstitialAd2.isLoaded());
		Field key = activity.billingHelper.getClass().getDeclaredField("base64PublicKey");
		key.setAccessible(true);
		assertEquals(NativeGame.storePublicKey(), key.get(activity.billingHelper));
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("android.intent.action.PHONE_STATE")).size());

		controller.pause().stop().destroy();
		assertEquals(Arrays.asList("onStartSession", "setLogEnabled false", "onEndSession"), FlurryAgent.calls);
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
		assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("android.intent.action.PHONE_STATE")).size());
	}

	@Test
	public void startSendsNoneForADeviceWithoutLanguage() throws Exception {
		// An empty language makes the activity send NONE instead of a language code.
		Locale.setDefault(new Locale(""));
		launch();
		assertEquals(Arrays.asList("sendParam1 NONE"), toldOnLaunch);
	}

	@Test
	public void exitDialogAsksInEnglishAndNoKeepsTheGame() throws Exception {
		launch();
		callback("MsgPopupAppExit");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The positive button carries the exit text; pressing the negative one closes the dialog
		// and leaves the activity running.
		assertEquals(activity.getString(R.string.game_exit), shadowOf(dialog).getMessage());
		assertEquals(activity.getString(R.string.game_exit_button0), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Game.run(activity);
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void exitDialogAsksInKoreanOnAKoreanDevice() throws Exception {
		// A Korean default locale switches the dialog to the _kr strings.
		Locale.setDefault(Locale.KOREAN);
		launch();
		callback("MsgPopupAppExit");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.game_exit_kr), shadowOf(dialog).getMessage());
		assertEquals(activity.getString(R.string.game_exit_button1_kr), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
	}

	@Test
	public void openUrlStartsAViewIntent() throws Exception {
		launch();
		// The URL from the callback becomes, unchanged, the data of an ACTION_VIEW intent.
		callback("openURL", "https://example.org/news");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://example.org/news", intent.getDataString());
	}

	@Test
	public void eachBannerCallbackShowsItsBannerAndHideHidesThemAll() throws Exception {
		launch();
		// Show callbacks 0 to 5 map one to one onto banners 0 to 5. hide_bannerView hides only
		// those six, so large banner 6, shown by show_midbannerView_GameEnd_Failed, stays visible.
		String[] shows = { "show_bannerView_Title", "show_bannerView_MainMenu", "show_bannerView_SelectShop",
				"show_bannerView_Game", "show_bannerView_Guide", "show_bannerView_Campaign" };
		for (int i = 0; i < shows.length; i++) {
			callback(shows[i], 10, 20);
			assertEquals(View.VISIBLE, banners().get(i).getVisibility());
		}
		callback("show_midbannerView_GameEnd_Failed", 0, 0);
		callback("hide_bannerView");
		assertEquals(Arrays.asList(6), visibleBanners());
	}

	@Test
	public void midBannerCallbacksShowTheLargeBannersAndHideHidesBoth() throws Exception {
		launch();
		// Failed shows banner 6 and Pause shows banner 7, and a small banner can show beside them;
		// hide_midbannerView hides 6 and 7 but leaves banner 0.
		callback("show_midbannerView_GameEnd_Failed", 0, 0);
		assertEquals(Arrays.asList(6), visibleBanners());
		callback("show_midbannerView_GameEnd_Pause", 0, 0);
		callback("show_bannerView_Title", 0, 0);
		assertEquals(Arrays.asList(0, 6, 7), visibleBanners());
		callback("hide_midbannerView");
		assertEquals(Arrays.asList(0), visibleBanners());
	}

	@Test
	public void fullBannerCallbacksShowTheirInterstitialWhichLoadsAgain() throws Exception {
		launch();
		// Game shows interstitialAd and Challenge shows interstitialAd2; isLoaded being true right
		// after a show means each one is loaded again.
		callback("show_fullbannerView_Game");
		assertEquals(1, flyingdefense.interstitialAd.timesShown());
		assertEquals(0, flyingdefense.interstitialAd2.timesShown());
		assertTrue(flyingdefense.interstitialAd.isLoaded());
		callback("show_fullbannerView_Challenge");
		assertEquals(1, flyingdefense.interstitialAd2.timesShown());
		assertTrue(flyingdefense.interstitialAd2.isLoaded());
	}

	@Test
	public void flurryCallbacksReachFlurryOnlyWhileEnabled() throws Exception {
		launch();
		FlurryAgent.calls.clear();
		// The network country is blanked and the locale is set to KOREA, so the KR in the NATION
		// event logged after setFlurryUserId can only come from the locale. The expected maps pair
		// each key with the string before it: a trailing 4 gives LEVEL=3 and MODE=a, while 3 gives
		// LEVEL=3 alone.
		shadowOf(activity.getSystemService(TelephonyManager.class)).setNetworkCountryIso("");
		Locale.setDefault(Locale.KOREA);
		callback("sendFlurryEvent", "STAGE", "3", "LEVEL", "a", "MODE", "b", null, null, null, null, 4);
		callback("sendFlurryEvent", "STAGE", "3", "LEVEL", "a", "MODE", "b", null, null, null, null, 3);
		callback("setFlurryUserId", "player1");
		callback("sendFlurryLog", "boss", 7);
		assertEquals(Arrays.asList("logEvent STAGE {LEVEL=3, MODE=a} true", "logEvent STAGE {LEVEL=3} true",
				"setUserId player1", "logEvent NATION {CODE=KR} true",
				"logEvent boss {value=7} true"), FlurryAgent.calls);

		// With Flurry disabled none of the three callbacks records anything, so the count stays at
		// 5.
		Natives.flurryEnabled = false;
		callback("sendFlurryEvent", "STAGE", "3", "LEVEL", "a", "MODE", "b", null, null, null, null, 4);
		callback("setFlurryUserId", "player1");
		callback("sendFlurryLog", "boss", 7);
		assertEquals(5, FlurryAgent.calls.size());
	}

	@Test
	public void googlePlayGamesSignsInUnlocksAndSignsOut() throws Exception {
		launch();
		// checkGoogleLogin returns 0 when signed out and 1 when signed in. Sign-in reports
		// "sendGoogleSignResult 1" to the game, and achievement index 2 unlocks entry 2 of
		// R.array.achievement_ids.
		assertEquals(0, callback("checkGoogleLogin"));
		callback("GoogleLogin");
		assertEquals(Arrays.asList("sendGoogleSignResult 1"), NativeGame.told);
		assertEquals(1, callback("checkGoogleLogin"));
		callback("GoogleAchieveUpdate", 2);
		assertEquals(Arrays.asList(activity.getResources().getStringArray(R.array.achievement_ids)[2]), AchievementsClient.unlocked);
		callback("GoogleAchieve");
		assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		callback("GoogleLogout");
		assertEquals(0, callback("checkGoogleLogin"));
	}

	@Test
	public void aCallPausesTheGameUntilThePhoneIsIdle() throws Exception {
		launch();
		// The broadcast reaches the PhoneStateReceiver registered at launch: RINGING pauses the
		// game view and IDLE resumes it.
		activity.sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
		Game.run(activity);
		assertTrue(Cocos2dxGLSurfaceView.getInstance().isPaused());
		activity.sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
		Game.run(activity);
		assertFalse(Cocos2dxGLSurfaceView.getInstance().isPaused());
	}

	@Test
	public void playLogReachesTheServerWithTheGameCode() throws Exception {
		launch();
		// The six ints arrive as main_type, sub_type, coin, gem, item_type and item_id, so 1 to 6
		// land in that order, together with the game code.
		callback("sendLog", 1, 2, 3, 4, 5, 6);
		Map<String, String> log = Game.server.playLogs.get(Game.server.playLogs.size() - 1);
		assertEquals("{code=" + NativeGame.CODE + ", coin=3, gem=4, item_id=6, item_type=5, main_type=1, sub_type=2}", log.toString());
	}

	@Test
	public void unpaidPurchaseTellsTheGameItFailed() throws Exception {
		launch();
		// Without StoreBillingService.payWith the purchase is not paid, and index 3 comes back to
		// the game as "sendParam 0 3 null".
		requestPurchase("payload1", 3);
		assertEquals(Arrays.asList("sendParam 0 3 null"), NativeGame.told);
	}

	@Test
	public void paidPurchaseIsVerifiedConsumedAndProvided() throws Exception {
		launch();
		// Paying with the private half of NativeGame.STORE_KEYS gives signatures that the app's
		// public key accepts. Index 10 buys fd_hero_00, which the app then consumes and reports as
		// "sendParam 10 0 data".
		StoreBillingService.payWith(NativeGame.STORE_KEYS.getPrivate());
		requestPurchase("payload1", 10);
		assertEquals(Arrays.asList("sendParam 10 0 data"), NativeGame.told);
		assertFalse(StoreBillingService.owns("fd_hero_00"));
	}

	@Test
	public void purchaseIndexOutsideOneToTenStartsNoPurchase() throws Exception {
		launch();
		// Indices 0 and 11 both fall outside 1 to 10, and neither sends a buy intent.
		requestPurchase("payload1", 0);
		requestPurchase("payload1", 11);
		assertEquals(null, shadowOf(activity).getLastIntentSenderRequest());
	}

	@Test
	public void purchaseIsRefusedWhenTheServerCannotBeReached() throws Exception {
		launch();
		String server = System.getProperty("flyingdefense.server");
		// Binding to port 0 takes a free loopback port, and leaving the try block closes it, so
		// the server URL points at a port where nothing listens. The finally block puts the old
		// server back even if the purchase throws. The game hears "sendParam -1 8 null" and no buy
		// intent is sent, so the server is asked before the store.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			System.setProperty("flyingdefense.server", "http://127.0.0.1:" + closed.getLocalPort());
		}
		try {
			requestPurchase("payload1", 3);
		} finally {
			System.setProperty("flyingdefense.server", server);
		}
		assertEquals(Arrays.asList("sendParam -1 8 null"), NativeGame.told);
		assertEquals(null, shadowOf(activity).getLastIntentSenderRequest());
	}

	@Test
	public void purchaseWithAForgedSignatureIsRefusedAndNotConsumed() throws Exception {
		launch();
		// Signing with a fresh key pair makes the app's signature check fail. Index 2
		// (fd_coinpack_01) reports "sendParam 0 3 null" and stays owned because it is not
		// consumed, and a dialog shows the verification failure.
		StoreBillingService.payWith(NativeGame.newKeyPair().getPrivate());
		requestPurchase("payload1", 2);
		assertEquals(Arrays.asList("sendParam 0 3 null"), NativeGame.told);
		assertTrue(StoreBillingService.owns("fd_coinpack_01"));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Signature verification failed"));
	}

	@Test
	public void restoreConsumesEveryOwnedProductThatTheServerVerifies() throws Exception {
		launch();
		// The owned product carries a payload that the server has saved, so requestRestoreBuyItem
		// verifies it, consumes it and reports index 7 as "sendParam 7 0 data".
		StoreBillingService.own(activity.getPackageName(), "fd_gempack_01", Game.server.save(NativeGame.CODE, "payload1"));
		callback("requestRestoreBuyItem");
		assertEquals(Arrays.asList("sendParam 7 0 data"), NativeGame.told);
		assertFalse(StoreBillingService.owns("fd_gempack_01"));
	}

	@Test
	public void serverRefusalsReachTheGame() throws Exception {
		launch();
		// A payload the server never issued keeps the restored product owned and tells the game
		// "sendParam -1 4 null". The second case calls the activity's purchase listener directly
		// with a saved payload and a made-up signature, skipping BillingHelper, and the game hears
		// "sendParam -1 5 null".
		StoreBillingService.own(activity.getPackageName(), "fd_coinpack_01", "never-issued");
		callback("requestRestoreBuyItem");
		assertTrue(StoreBillingService.owns("fd_coinpack_01"));

		String json = new JSONObject().put("productId", "fd_coinpack_02").put("packageName", activity.getPackageName())
				.put("developerPayload", Game.server.save(NativeGame.CODE, "payload1")).put("purchaseToken", "t1").toString();
		activity.purchaseListener.onPurchaseFinished(new BillingResult(0, "Success"), new PurchaseRecord(json, "c2lnbmF0dXJl"));
		assertEquals(Arrays.asList("sendParam -1 4 null", "sendParam -1 5 null"), NativeGame.told);
	}
}
