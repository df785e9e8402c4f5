/*
 * Records user-behaviour events as rows in a local SQLite log and uploads them in batches to a log
 * server on a timer. Each event method fills a Bundle with the event name plus shared user, device
 * and game fields. It flattens that Bundle into a URL-encoded query string and stores it with a
 * timestamp through MEDBDataCenter. The three-argument init sets the Context and limits, then
 * starts a Timer that calls postData every mDuration milliseconds. Each run sends up to
 * mMaxCountOnce of the oldest rows as a JSON array. It deletes them only after the server reports
 * success; otherwise the same batch is resent on the next run.
 */
package com.qualemex.sdk.debug;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.qualemex.game.MEFrameDataJson;
import com.qualemex.game.MEUser;
import com.qualemex.game.MEVar;
import com.qualemex.game.atme.MECore;
import com.qualemex.game.atme.MEDelegate;
import com.qualemex.sdk.model.DCBean;
import com.qualemex.sdk.net.MEHttpClient;
import com.qualemex.sdk.net.MEResponseJson;
import com.qualemex.sdk.storage.MEDBDataCenter;
import com.qualemex.sdk.storage.MEDBHelper;
import com.qualemex.sdk.utils.MEDevice;
import com.qualemex.sdk.utils.MEUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

/**
 * 该类用于定时向服务器上传数据库中保存的用户行为日志，默认每30秒上传一次
 * 
 * 该类负责发送数据
 */
public class MEDataCenter {

	/**
	 * Created lazily on the first getInstance call; later calls return the same object.
	 */
	private static MEDataCenter instance = null;

	/**
	 * Most rows read and sent per upload; init replaces it only with a positive value.
	 */
	private int mMaxCountOnce = 10;
	/**
	 * Timer period in milliseconds; init keeps the default for any value below 1000, so init(ctx,
	 * 0, 500) leaves 10 rows and 30000 ms.
	 */
	private int mDuration = 30 * 1000;
	/**
	 * Batch currently being sent; it is kept after a failed upload so the same rows are retried
	 * and later deleted by id.
	 */
	private DCBean[] mBeanList;
	private Context mContext;
	private Timer mTimer;
	/**
	 * Set before the request and cleared only in its callback, so a timer run never starts a
	 * second upload while one is pending.
	 */
	private volatile boolean mIsUploading = false;
	/**
	 * Starts true so the first run queries the database; false makes the next run resend mBeanList
	 * instead of querying.
	 */
	private volatile boolean mIsLastSuccess = true;

	private MEDataCenter() {
	}

	public static MEDataCenter getInstance() {
		if (instance == null) {
			instance = new MEDataCenter();
		}
		return instance;
	}

	/**
	 * 调用该方法传入Context
	 * 
	 * @param context
	 */
	public void init(Context context) {
		// Every database access in this class builds its MEDBHelper from this Context.
		this.mContext = context;
		if (mContext == null) {
			throw new NullPointerException("Context can not be null");
		}
	}

	/**
	 * 能够传入Context 并且设置上传数目和频率
	 * 
	 * @param context
	 * @param maxCountOnce
	 *            一次上传最大数目
	 * @param duration
	 *            频率，最短间隔时间 单位：毫秒
	 */
	public void init(Context context, int maxCountOnce, int duration) {
		this.mMaxCountOnce = maxCountOnce <= 0 ? this.mMaxCountOnce : maxCountOnce;
		this.mDuration = duration < 1000 ? this.mDuration : duration;
		// The limits are applied before the Context check, so a null Context throws after they
		// change and the timer is never started.
		this.init(context);
		startPost();
	}

	public void startPost() {
		// 防止重复启动定时任务
		stopPost();
		mTimer = new Timer();
		// Runs first with no delay, then with mDuration between runs on the Timer's own thread;
		// postData returns quickly because the request is asynchronous.
		mTimer.schedule(new TimerTask() {
			public void run() {
				postData();
			}
		}, 0, mDuration);
	}

	public void stopPost() {
		if (this.mTimer != null) {
			// A cancelled Timer cannot be rescheduled, which is why startPost always creates a new
			// one.
			this.mTimer.cancel();
		}
	}

	/**
	 * 后台定时上传数据
	 */
	private void postData() {
		// Throwing here, on the timer thread, ends that Timer if init was never called.
		checkHasInited();
		if (mIsUploading) {
			// 正在上传数据，没必要再次重复传入
			return;
		}
		// 上次提交失败时，重新提交同一批数据
		if (mIsLastSuccess) {
			mBeanList = MEDBDataCenter.queryRecent(new MEDBHelper(this.mContext),
					this.mMaxCountOnce);
		}
		if (mBeanList == null || mBeanList.length == 0) {
			// 如果没有数据，没必要再次重复传入
			return;
		}
		// Only onComplete resets this, so runs are skipped until the callback arrives.
		mIsUploading = true;
		JSONArray array = new JSONArray();
		for (DCBean bean : this.mBeanList) {
			array.put(bean.getInfo());
		}
		Bundle params = new Bundle();
		params.putString("data", array.toString());

		MEHttpClient httpClient = new MEHttpClient();

		httpClient.postAsync("http://log.example/log/log", params,
				new MEDelegate.HttpRequestDelegate() {

					@Override
					public void onComplete(MEResponseJson response) {
						mIsUploading = false;
						MEFrameDataJson jsonResponse = new MEFrameDataJson().init(
								response.bodyString(), false);
						// Only an OK reply deletes the batch; any other reply leaves the rows
						// stored and queues the same batch for resend.
						if (jsonResponse.isOK()) {
							mIsLastSuccess = true;
							// 上传成功后删除操作
							MEDBDataCenter.delete(new MEDBHelper(mContext), mBeanList);
						} else {
							mIsLastSuccess = false;
						}
					}
				});
	}

	private void checkHasInited() {
		if (this.mContext == null) {
			throw new RuntimeException("MEDBDataCenter has not been inited,Context is null");
		}
	}

	/**
	 * 保存一条用户操作日志
	 * 
	 * @param operation
	 */
	public void log(String operation) {
		// Unlike the event methods, this adds no common fields or explicit timestamp; the bean is
		// built from the operation text alone.
		MEDBDataCenter.add(new MEDBHelper(mContext), new DCBean(operation));
	}

	/**
	 * 用户行为日志: 用户进入游戏操作
	 */
	public void onResume() {
		Bundle params = new Bundle();
		params.putString("func", "onResume");
		// Adds the shared fields, then stores the flattened string with a fresh timestamp; onPause
		// and logActive differ only in the func value.
		addCommonInfo(params);
		String timestamp = MEUtils.timestamp();
		DCBean bean = new DCBean(timestamp, getBundleString(params));
		MEDBDataCenter.add(new MEDBHelper(mContext), bean);
	}

	/**
	 * 用户行为日志: 用户退出游戏操作
	 */
	public void onPause() {
		Bundle params = new Bundle();
		params.putString("func", "onPause");
		addCommonInfo(params);
		String timestamp = MEUtils.timestamp();
		DCBean bean = new DCBean(timestamp, getBundleString(params));
		MEDBDataCenter.add(new MEDBHelper(mContext), bean);
	}

	public void logActive() {
		Bundle params = new Bundle();
		params.putString("func", "logActive");
		addCommonInfo(params);
		String timestamp = MEUtils.timestamp();
		DCBean bean = new DCBean(timestamp, getBundleString(params));
		MEDBDataCenter.add(new MEDBHelper(mContext), bean);
	}

	/**
	 * 用户行为日志: 初始化服务器
	 */
	public void initServer() {
		Bundle params = new Bundle();
		params.putString("func", "initServer");
		// addCommonInfo writes serverId again with the same source value.
		params.putString("serverId", MEVar.serverId);
		addCommonInfo(params);
		String timestamp = MEUtils.timestamp();
		DCBean bean = new DCBean(timestamp, getBundleString(params));
		MEDBDataCenter.add(new MEDBHelper(mContext), bean);
	}

	private static String getBundleString(Bundle params) {
		if (params == null || params.isEmpty() || params.size() == 0) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		try {
			// func is written first so each stored string begins with the event name, e.g.
			// func=onPause&game=...
			sb.append("func").append("=")
					.append(URLEncoder.encode(params.getString("func"), "UTF-8")).append("&");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Removing func changes the caller's bundle and keeps the loop below from writing it a
		// second time.
		params.remove("func");
		for (String str : params.keySet()) {
			try {
				sb.append(str).append("=")
						.append(URLEncoder.encode(params.getString(str), "UTF-8")).append("&");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// Drops the '&' left after the last pair.
		String string = sb.substring(0, sb.length() - 1);
		Log.e("getBundleString", string);
		return string;
	}

	private static void addCommonInfo(Bundle params) {
		if (params == null) {
			return;
		}
		// All values come from global MEVar state and device queries, so meUser and snsChannel
		// must be set before any event is logged.
		MEUser user = MEVar.meUser;
		String timestamp = MEUtils.timestamp();
		params.putString("game", MEVar.productId);
		params.putString("serverId", MEVar.serverId);
		params.putString("timestamp", timestamp);
		params.putString("uid", user.getId());
		params.putString("uname", user.getName());
		params.putString("sdk_platform", "Android");
		params.putString("adChannelId", MEVar.advertiseId);
		params.putString("platform", MEVar.snsChannel.getName());
		params.putString("ip", MEDevice.getIPAddress(true));
		params.putString("deviceId", MEDevice.getOpenUDID(null));
		params.putString("deviceType", "1");
		params.putString("deviceModel", MEDevice.getDeviceModel());
		params.putString("macAddress", MEDevice.getMACAddress(null));
		params.putString("osVersion", MEDevice.getDeviceVersion());
		params.putString("sdkVersion", "1.0.1");
		params.putString("gameVersion", MEUtils.getGameVersion(null));
		// The Wi-Fi name is read through the core's Context, not mContext.
		params.putString("wifiSsid", MEDevice.getWifiSSID(MECore.instance().mContext));
		params.putString("bundleId", MEUtils.getGamePkgName());
	}
}
