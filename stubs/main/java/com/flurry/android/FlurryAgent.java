/* Stand-in for Flurry's analytics agent (not served here): records and prints each call. */
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class FlurryAgent {
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	private FlurryAgent() {
	}

	private static void record(String call) {
		calls.add(call);
		System.out.println("Flurry " + call);
	}

	/**
	 * Context and API key are ignored and no session starts, unlike Flurry's agent.
	 */
	public static void onStartSession(Context context, String apiKey) {
		record("onStartSession");
	}

	public static void onEndSession(Context context) {
		record("onEndSession");
	}

	public static void setLogEnabled(boolean enabled) {
		record("setLogEnabled " + enabled);
	}

	public static void setUserId(String userId) {
		record("setUserId " + userId);
	}

	public static void logEvent(String eventName, Map<String, String> parameters, boolean timed) {
		record("logEvent " + eventName + " " + new TreeMap<String, String>(parameters) + " " + timed);
	}
}
