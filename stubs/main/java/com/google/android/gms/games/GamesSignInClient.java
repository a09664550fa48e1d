/* Stand-in for Google Play Games' sign-in client (not served here): signs in a stand-in player at once. */
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;

public final class GamesSignInClient {
	GamesSignInClient() {
	}

	public Task<AuthenticationResult> signIn() {
		System.out.println("Play Games: signed in the stand-in player");
		// Always succeeds; Play Games sign-in can fail.
		return new Task<AuthenticationResult>(new AuthenticationResult(true));
	}
}
