/*
 * Declares the callback that MEHttpClient invokes on its worker thread, not on the caller's
 * thread.
 */
package com.qualemex.game.atme;

import com.qualemex.sdk.net.MEResponseJson;

public class MEDelegate {

	/**
	 * HTTP 请求结束（成功或失败）时回调
	 */
	public interface HttpRequestDelegate {
		void onComplete(MEResponseJson response);
	}
}
