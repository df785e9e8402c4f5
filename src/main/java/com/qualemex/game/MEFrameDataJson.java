/*
 * Parses a log server reply and treats it as OK only when its code field is 0.
 */
package com.qualemex.game;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日志服务器的应答，如 {"code":0}
 */
public class MEFrameDataJson {

	private int mCode = -1;

	/** 解析应答；内容为空或无法解析时不是 OK。日志上传时 flag 为 false */
	public MEFrameDataJson init(String body, boolean flag) {
		try {
			// A reply without a numeric code field, such as {}, keeps -1 and so is not OK.
			mCode = new JSONObject(body).optInt("code", -1);
		} catch (JSONException e) {
			mCode = -1;
		}
		return this;
	}

	public boolean isOK() {
		return mCode == 0;
	}
}
