/*
 * Bridges native code and Java in both directions. The static native methods let Java pass values
 * into native code, or have native code fill byte arrays. The private static methods do the
 * reverse: native code calls them, and each forwards the request unchanged to one registered
 * Listener. That listener lives in a single static field shared by every callback, so nothing is
 * forwarded until setListener supplies a non-null value. The sendFlurryEvent, sendFlurryLog and
 * setFlurryUserId callbacks also check flurryEnabled before forwarding. Exceptions thrown by the
 * listener are not caught here.
 */
package kr.co.solvafen.jni;

public class Natives
{
	/**
	 * The host implements this contract, and each method receives the arguments of one private
	 * callback below exactly as native code passed them.
	 */
	static public interface Listener
	{
		void sendLog2(int logValue1, int logValue2, int logValue3, int logValue4, int logValue5, int logValue6);

		void sendFlurryEvent2(String eventArg1, String eventArg2, String eventArg3, String eventArg4, String eventArg5, String eventArg6, String eventArg7, String eventArg8, String eventArg9, String eventArg10, int eventValue);

		void sendFlurryLog2(String message, int value);

		void openUrl(String url);

		void googleAchieve();

		void googleAchieveUpdate(int value);

		void googleLogin();

		void googleLogout();

		void msgPopupAppExit();

		/**
		 * The int returned here goes straight back to native code through checkGoogleLogin.
		 */
		int checkGoogleLogin2();

		void requestRestoreBuyItem2();

		void setFlurryUserId2(String userId);

		void hideBannerView();

		/**
		 * Native code supplies each x and y pair, and no range check is made on this side.
		 */
		void showBannerViewTitle(int x, int y);
		void showBannerViewMainMenu(int x, int y);
		void showBannerViewSelectShop(int x, int y);
		void showBannerViewGame(int x, int y);
		void showBannerViewGuide(int x, int y);
		void showBannerViewCampaign(int x, int y);

		void hideMidBannerView();
		void showMidBannerViewGameEndFailed(int x, int y);
		void showMidBannerViewGameEndPause(int x, int y);

		void showFullBannerViewGame();
		void showFullBannerViewChallenge();
		
	}

	/**
	 * A null value makes every callback a no-op, and checkGoogleLogin then returns 0.
	 */
	private static Listener listener = null;
	/**
	 * Read on every Flurry event, log and user-id callback, so changing it affects the next call from
	 * native code.
	 */
	public static boolean flurryEnabled = true;

	/**
	 * Replaces the listener for all later callbacks, and passing null turns forwarding off again.
	 */
	public static void setListener(Listener l)
	{
		listener = l;
	}

	/**
	 * These bodies come from a native library, so calling one before that library is loaded throws
	 * UnsatisfiedLinkError.
	 */
	public static native void sendGoogleSignResult(int result);

	public static native int sendParam(int code, int value, byte[] data);

	public static native int sendParam1(String text);

	public static native int sendParam2(int value);

	public static native int sendParam3(int code, int value, byte[] data);

	public static native int sendParam4(int value);

	/**
	 * The caller allocates the buffer that native code writes into.
	 */
	public static native void getParam(byte[] buffer);

	public static native void getParam1(byte[] buffer);

	public static native void getParam100(byte[] buffer, int value);

	// The private static methods below are called from native code by name.
	private static void sendLog(int logValue1, int logValue2, int logValue3, int logValue4, int logValue5, int logValue6)
	{
		if (listener != null)
			listener.sendLog2(logValue1, logValue2, logValue3, logValue4, logValue5, logValue6);
	}

	/**
	 * Both checks must pass, and a disabled flag drops the event without reaching the listener.
	 */
	private static void sendFlurryEvent(String eventArg1, String eventArg2, String eventArg3, String eventArg4, String eventArg5, String eventArg6, String eventArg7, String eventArg8, String eventArg9, String eventArg10, int eventValue)
	{
		if (flurryEnabled)
			if (listener != null)
				listener.sendFlurryEvent2(eventArg1, eventArg2, eventArg3, eventArg4, eventArg5, eventArg6, eventArg7, eventArg8, eventArg9, eventArg10, eventValue);
	}

	private static void sendFlurryLog(String message, int value)
	{
		if (flurryEnabled)
			if (listener != null)
				listener.sendFlurryLog2(message, value);
	}

	private static void openURL(String url)
	{
		if (listener != null)
			listener.openUrl(url);
	}

	private static void GoogleAchieve()
	{
		if (listener != null)
			listener.googleAchieve();
	}

	private static void GoogleAchieveUpdate(int value)
	{
		if (listener != null)
			listener.googleAchieveUpdate(value);
	}

	private static void GoogleLogin()
	{
		if (listener != null)
			listener.googleLogin();
	}

	private static void GoogleLogout()
	{
		if (listener != null)
			listener.googleLogout();
	}

	private static void MsgPopupAppExit()
	{
		if (listener != null)
			listener.msgPopupAppExit();
	}

	/**
	 * With no listener this returns 0, so native code cannot tell a missing listener from a
	 * listener that answers 0.
	 */
	private static int checkGoogleLogin()
	{
		if (listener != null)
			return listener.checkGoogleLogin2();
		return 0;
	}

	private static void requestRestoreBuyItem()
	{
		if (listener != null)
			listener.requestRestoreBuyItem2();
	}

	/**
	 * An id sent while flurryEnabled is false is dropped, not kept for later.
	 */
	private static void setFlurryUserId(String userId)
	{
		if (flurryEnabled)
			if (listener != null)
				listener.setFlurryUserId2(userId);
	}

	private static void hide_bannerView()
	{
		if (listener != null)
			listener.hideBannerView();
	}

	private static void show_bannerView_Title(int x, int y)
	{
		if (listener != null)
			listener.showBannerViewTitle(x, y);
	}

	private static void show_bannerView_MainMenu(int x, int y)
	{
		if (listener != null)
			listener.showBannerViewMainMenu(x, y);
	}

	private static void show_bannerView_SelectShop(int x, int y)
	{
		if (listener != null)
			listener.showBannerViewSelectShop(x, y);
	}
	
	private static void show_bannerView_Game(int x, int y)
	{
		if (listener != null)
			listener.showBannerViewGame(x, y);
	}

	private static void show_bannerView_Guide(int x, int y)
	{
		if (listener != null)
			listener.showBannerViewGuide(x, y);
	}
	
	private static void show_bannerView_Campaign(int x, int y)
	{
		if (listener != null)
			listener.showBannerViewCampaign(x, y);
	}

	/**
	 * Hides the mid-screen banner shown by the two callbacks below.
	 */
	private static void hide_midbannerView()
	{
		if (listener != null)
			listener.hideMidBannerView();
	}
	
	private static void show_midbannerView_GameEnd_Failed(int x, int y)
	{
		if (listener != null)
			listener.showMidBannerViewGameEndFailed(x, y);
	}

	private static void show_midbannerView_GameEnd_Pause(int x, int y)
	{
		if (listener != null)
			listener.showMidBannerViewGameEndPause(x, y);
	}

	/**
	 * The two full-screen banner callbacks take no position, unlike the smaller banners.
	 */
	private static void show_fullbannerView_Game()
	{
		if (listener != null)
			listener.showFullBannerViewGame();
	}
	
	private static void show_fullbannerView_Challenge()
	{
		if (listener != null)
			listener.showFullBannerViewChallenge();
	}
}
