/*
 * Stand-in for Google Play Games' achievements client (not served here): records the achievements
 * unlocked, and hands out an intent for the achievements screen.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AchievementsClient {
	public static final List<String> unlocked = Collections.synchronizedList(new ArrayList<String>());

	AchievementsClient() {
	}

	/**
	 * Only records the id here; Play Games reports the unlock to its servers.
	 */
	public void unlock(String id) {
		unlocked.add(id);
		System.out.println("Play Games: achievement " + id + " unlocked");
	}

	public Task<Intent> getAchievementsIntent() {
		return new Task<Intent>(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"));
	}
}
