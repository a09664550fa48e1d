/*
 * Keeps a response code and a message with the code appended, so new BillingResult(0, "Success")
 * prints "BillingResult: Success (response: 0)"; only code 0 counts as success.
 */
package kr.co.solvafen.billing;

/**
 * The outcome of an in-app billing operation: the store's response code (or one of
 * BillingHelper's own negative codes) and a message saying what happened.
 */
public class BillingResult {
	private final int response;
	private final String message;

	public BillingResult(int response, String message) {
		this.response = response;
		this.message = message + " (response: " + response + ")";
	}

	public boolean isSuccess() {
		return response == BillingHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "BillingResult: " + message;
	}
}
