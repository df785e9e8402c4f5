/*
 * Eagerly created singleton holding the Context that the device and utility helpers fall back to.
 */
package com.qualemex.game.atme;

import android.content.Context;

public class MECore {

	private static final MECore instance = new MECore();

	/** 游戏的 Context，由游戏赋值 */
	public Context mContext;

	public static MECore instance() {
		return instance;
	}
}
