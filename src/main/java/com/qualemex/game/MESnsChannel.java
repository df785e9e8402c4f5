/*
 * Wraps a channel name that is set once in the constructor and read back unchanged.
 */
package com.qualemex.game;

/**
 * 游戏的渠道
 */
public class MESnsChannel {

	private String mName;

	public MESnsChannel(String name) {
		this.mName = name;
	}

	public String getName() {
		return mName;
	}
}
