/*
 * Carries a raw response body unchanged; MEHttpClient passes "" when a request fails.
 */
package com.qualemex.sdk.net;

/**
 * HTTP 应答
 */
public class MEResponseJson {

	private String mBody;

	public MEResponseJson(String body) {
		this.mBody = body;
	}

	public String bodyString() {
		return mBody;
	}
}
