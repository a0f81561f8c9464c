// Stand-in for the app store's in-app billing helper (the billing service is not rebuilt; it answers
// unpaid): the outcome of a billing call, a response code of the billing API and a message.
package com.dallenor.purchasing;

public class IabResult {
	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}
	public boolean isSuccess() {
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}
	public boolean isFailure() {
		return !isSuccess();
	}
	@Override
	public String toString() {
		return "IabResult: " + message + " (response " + response + ")";
	}
}
