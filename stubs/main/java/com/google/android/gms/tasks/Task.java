/* Stand-in for Google Play services' task (not served here): every task is complete when made. */
package com.google.android.gms.tasks;

public final class Task<TResult> {
	private final TResult result;

	public Task(TResult result) {
		this.result = result;
	}

	/**
	 * Always true; a Play services task can fail.
	 */
	public boolean isSuccessful() {
		return true;
	}

	public TResult getResult() {
		return result;
	}

	public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
		listener.onComplete(this);
		return this;
	}
}
