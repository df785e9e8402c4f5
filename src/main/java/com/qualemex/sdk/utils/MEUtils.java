/*
 * Static helpers for the current time and for the host game's package details, which come from
 * MECore's Context when no context is passed.
 */
package com.qualemex.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.qualemex.game.atme.MECore;

public class MEUtils {

	/** @return 当前时间，毫秒 */
	public static String timestamp() {
		// A decimal epoch-millisecond string, the form DCBean stores as its default timestamp.
		return String.valueOf(System.currentTimeMillis());
	}

	/** @return 游戏的版本名；context 为 null 时使用 MECore 的 Context */
	public static String getGameVersion(Context context) {
		if (context == null) {
			context = MECore.instance().mContext;
		}
		try {
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			// versionName can be null when the package declares none, so "" is returned instead.
			return name == null ? "" : name;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static String getGamePkgName() {
		// Has no fallback: MECore's Context must be set before this is called.
		return MECore.instance().mContext.getPackageName();
	}
}
