/*
 * Plain holder for one stored log row: a numeric id, a timestamp string and the log text.
 */
package com.qualemex.sdk.model;

import com.qualemex.sdk.utils.MEUtils;

/**
 * 数据库中保存的一条用户行为日志
 */
public class DCBean {

	private int mId;
	private String mTimestamp;
	private String mInfo;

	/**
	 * Leaves the id at 0 and the strings null, to be filled in through the setters.
	 */
	public DCBean() {
	}

	/** 以当前时间为时间戳 */
	public DCBean(String info) {
		// Uses the epoch-millisecond decimal string from MEUtils.timestamp() as the timestamp.
		this(MEUtils.timestamp(), info);
	}

	public DCBean(String timestamp, String info) {
		this.mTimestamp = timestamp;
		this.mInfo = info;
	}

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		this.mId = id;
	}

	public String getTimestamp() {
		return mTimestamp;
	}

	public void setTimestamp(String timestamp) {
		this.mTimestamp = timestamp;
	}

	public String getInfo() {
		return mInfo;
	}

	public void setInfo(String info) {
		this.mInfo = info;
	}
}
