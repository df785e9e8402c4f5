/*
 * Global settings the SDK reads; each field stays null until the game assigns it.
 */
package com.qualemex.game;

/**
 * 游戏的设置，由游戏在使用 SDK 前赋值
 */
public class MEVar {

	public static String productId;
	public static String serverId;
	public static String advertiseId;
	public static MEUser meUser;
	public static MESnsChannel snsChannel;
}
