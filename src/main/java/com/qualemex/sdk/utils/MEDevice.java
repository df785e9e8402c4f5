/*
 * Static helpers that read network, hardware and OS details and keep a generated device id. Most
 * of them return "" rather than null when a value can't be obtained. The network lookups walk
 * interfaces in system order and stop at the first match, so the result depends on that order.
 */
package com.qualemex.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.qualemex.game.atme.MECore;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.UUID;

/**
 * 设备信息，设备没有的值返回 ""
 */
public class MEDevice {

	/** 第一个非回环的 IPv4（useIPv4 为 false 时 IPv6）地址 */
	public static String getIPAddress(boolean useIPv4) {
		try {
			// A SocketException skips the rest of the scan and falls through to "".
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
					// The equality picks the address family: when useIPv4 is false, any
					// non-loopback address that is not an Inet4Address qualifies, including
					// link-local ones.
					if (!addr.isLoopbackAddress() && (addr instanceof Inet4Address) == useIPv4) {
						return addr.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
		}
		return "";
	}

	/** 第一次生成后保存的设备标识；context 为 null 时使用 MECore 的 Context */
	public static String getOpenUDID(Context context) {
		// The MECore Context must already be set when null is passed here, or this dereference
		// throws.
		SharedPreferences sp = (context == null ? MECore.instance().mContext : context)
				.getSharedPreferences("qualemex_sdk", Context.MODE_PRIVATE);
		String udid = sp.getString("openudid", null);
		// Generates a UUID once and commits it synchronously, so later calls, including after a
		// restart, return the same id until app data is cleared.
		if (udid == null) {
			udid = UUID.randomUUID().toString();
			sp.edit().putString("openudid", udid).commit();
		}
		return udid;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	/** 网卡 interfaceName（为 null 时任意网卡）的硬件地址 */
	public static String getMACAddress(String interfaceName) {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] mac = ni.getHardwareAddress();
				// Interfaces without a hardware address are skipped; when a name is given, only
				// that interface can match.
				if (mac != null && mac.length > 0 && (interfaceName == null || ni.getName().equals(interfaceName))) {
					StringBuilder sb = new StringBuilder();
					for (byte b : mac) {
						// Prints each byte as two uppercase hex digits separated by colons; %02X
						// prints a negative byte as unsigned, so the bytes {0x0a, -1} give
						// "0A:FF".
						sb.append(String.format(sb.length() == 0 ? "%02X" : ":%02X", b));
					}
					return sb.toString();
				}
			}
		} catch (SocketException e) {
		}
		return "";
	}

	public static String getDeviceVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getWifiSSID(Context context) {
		// Unlike the other helpers, this one has no null fallback, so context must not be null.
		WifiInfo info = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
				.getConnectionInfo();
		// 能以 UTF-8 解码的名称带有双引号；未连接时为 <unknown ssid>
		String ssid = info == null || info.getSSID() == null ? "" : info.getSSID().replaceAll("^\"(.*)\"$", "$1");
		// The quotes are stripped only when they wrap the whole name, so "home" in quotes becomes
		// home, and the unconnected placeholder maps to "".
		return ssid.equals("<unknown ssid>") ? "" : ssid;
	}
}
