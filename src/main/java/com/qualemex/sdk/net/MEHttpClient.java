/*
 * Sends a form-encoded POST on a new thread and hands the callback a response in every case; the
 * body is empty when anything fails. Each call starts its own thread, so callbacks run off the
 * caller's thread, and concurrent calls may complete in any order.
 */
package com.qualemex.sdk.net;

import android.os.Bundle;
import android.util.Log;

import com.qualemex.game.atme.MEDelegate;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

public class MEHttpClient {

	/** 在后台线程以表单 POST 参数，结束后（失败时应答内容为空）回调 delegate */
	public void postAsync(final String url, final Bundle params, final MEDelegate.HttpRequestDelegate delegate) {
		new Thread(new Runnable() {
			public void run() {
				// Starts empty so that the finally block reports "" whenever the request throws
				// before the body is read.
				String body = "";
				try {
					StringBuilder form = new StringBuilder();
					for (String key : params.keySet()) {
						// Adds & only after the first pair, and percent-encodes each key and value
						// as UTF-8, so "ad 9" becomes "ad+9".
						form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(key, "UTF-8"))
								.append("=").append(URLEncoder.encode(params.getString(key), "UTF-8"));
					}
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					OutputStream out = conn.getOutputStream();
					out.write(form.toString().getBytes("UTF-8"));
					out.close();
					// The \A delimiter makes next() return the whole stream as one token; an empty
					// stream has no token, which is why hasNext is checked first.
					Scanner in = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
					body = in.hasNext() ? in.next() : "";
					in.close();
				} catch (Exception e) {
					// HTTP status 400 or above also ends up here, because getInputStream throws
					// for those responses.
					Log.e("MEHttpClient", "post " + url + " failed: " + e);
				} finally {
					// Runs after both success and failure, so the delegate is called exactly once
					// per request.
					delegate.onComplete(new MEResponseJson(body));
				}
			}
		}).start();
	}
}
