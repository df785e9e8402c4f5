/*
 * Holds a player's id and name, both fixed by the constructor and returned as given.
 */
package com.qualemex.game;

/**
 * 玩家，由游戏创建
 */
public class MEUser {

	private String mId;
	private String mName;

	public MEUser(String id, String name) {
		this.mId = id;
		this.mName = name;
	}

	public String getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}
}
