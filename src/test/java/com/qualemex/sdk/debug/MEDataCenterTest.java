/*
 * Robolectric tests for the log pipeline. Behaviour calls store rows in the SDK database, and
 * after init with a batch limit an uploader posts those rows to a local LogServer, deleting them
 * only once a post succeeds. Setup fills MEVar and MECore before init because every logged row
 * carries those values. JVM proxy properties pointing at a free local port route the HTTP posts to
 * that server without changing the upload URL.
 */
package com.qualemex.sdk.debug;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.qualemex.game.MESnsChannel;
import com.qualemex.game.MEUser;
import com.qualemex.game.MEVar;
import com.qualemex.game.atme.MECore;
import com.qualemex.sdk.model.DCBean;
import com.qualemex.sdk.storage.MEDBDataCenter;
import com.qualemex.sdk.storage.MEDBHelper;

import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import logserver.LogServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MEDataCenterTest {

	/**
	 * A shared singleton, re-initialized in setUp with each test's Robolectric Context.
	 */
	private final MEDataCenter mCenter = MEDataCenter.getInstance();
	private Context mContext;
	private LogServer mServer;

	@Before
	public void setUp() {
		mContext = RuntimeEnvironment.getApplication();
		MECore.instance().mContext = mContext;
		MEVar.productId = "game1";
		MEVar.serverId = "s7";
		// The space in the advertise id and the & and non-ASCII characters in the user name check
		// that stored info is URL-encoded and decodes back exactly.
		MEVar.advertiseId = "ad 9";
		MEVar.meUser = new MEUser("u42", "玩家&1");
		MEVar.snsChannel = new MESnsChannel("google");
		mCenter.init(mContext);
	}

	@After
	public void tearDown() {
		// Stops the uploader so it does not keep posting after the test ends.
		mCenter.stopPost();
		if (mServer != null) {
			mServer.stop();
		}
	}

	private DCBean[] rows() {
		// Reads up to 100 rows through a new helper, which is more than any test here stores.
		return MEDBDataCenter.queryRecent(new MEDBHelper(mContext), 100);
	}

	private static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		// Polls every 50 ms, and the final re-check counts a condition that is met right at the
		// deadline.
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}

	/** 代理指向本机的空闲端口 */
	private static int proxyPort() throws Exception {
		// Binding port 0 picks a free port, and closing the socket frees it for LogServer; the
		// http.proxy properties stay set for the rest of the JVM.
		try (ServerSocket socket = new ServerSocket(0)) {
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", "" + socket.getLocalPort());
			return socket.getLocalPort();
		}
	}

	@Test
	public void storageAddsQueriesAndDeletes() {
		MEDBHelper helper = new MEDBHelper(mContext);
		MEDBDataCenter.add(helper, new DCBean("123", "a"));
		MEDBDataCenter.add(helper, new DCBean[] { new DCBean("456", "b"), new DCBean("789", "c") });
		SQLiteDatabase db = helper.getDB();
		DCBean[] two = MEDBDataCenter.queryRecent(helper, 2);
		// queryRecent closes the database, so the helper's cached handle is no longer open
		// afterwards.
		assertFalse(db.isOpen());
		assertEquals(2, two.length);
		// Rows a, b and c have timestamps 123, 456 and 789; queryRecent(2) returned a then b, so
		// deleting two[1] leaves a (with the same id) and c, in insertion order.
		MEDBDataCenter.delete(helper, two[1]);
		DCBean[] left = rows();
		assertEquals(asList(two[0].getId(), "123", "a", "789", "c"), asList(left[0].getId(), left[0].getTimestamp(),
				left[0].getInfo(), left[1].getTimestamp(), left[1].getInfo()));
		assertEquals(2, left.length);
	}

	@Test
	public void initWithoutContextThrows() {
		// init must reject a null context with exactly this NullPointerException message.
		NullPointerException e = assertThrows(NullPointerException.class, () -> mCenter.init(null));
		assertEquals("Context can not be null", e.getMessage());
	}

	@Test
	public void logStoresOneRow() {
		mCenter.log("click buy");
		assertEquals(1, rows().length);
		assertEquals("click buy", rows()[0].getInfo());
	}

	@Test
	public void behaviourLogsCarryCommonInfo() {
		// Each call appends one row, in call order, whose info starts with func=<name>&.
		mCenter.onResume();
		mCenter.onPause();
		mCenter.logActive();
		mCenter.initServer();
		DCBean[] rows = rows();
		String[] funcs = { "onResume", "onPause", "logActive", "initServer" };
		assertEquals(4, rows.length);
		for (int i = 0; i < 4; i++) {
			assertTrue(rows[i].getInfo().startsWith("func=" + funcs[i] + "&"));
			// Prefixing ? lets Uri parse the stored form string as a query and decode each value.
			Uri info = Uri.parse("?" + rows[i].getInfo());
			for (String key : ("func game serverId timestamp uid uname sdk_platform adChannelId platform ip deviceId deviceType"
					+ " deviceModel macAddress osVersion sdkVersion gameVersion wifiSsid bundleId").split(" ")) {
				// Every key must be present; an empty value such as ip= parses as "", not null, so
				// it still passes.
				assertNotNull(key, info.getQueryParameter(key));
			}
			assertEquals(asList("game1", "s7", "u42", "玩家&1", "ad 9", "google", mContext.getPackageName()),
					asList(info.getQueryParameter("game"), info.getQueryParameter("serverId"), info.getQueryParameter("uid"),
							info.getQueryParameter("uname"), info.getQueryParameter("adChannelId"),
							info.getQueryParameter("platform"), info.getQueryParameter("bundleId")));
			// The same device id must appear in every row.
			assertEquals(Uri.parse("?" + rows[0].getInfo()).getQueryParameter("deviceId"), info.getQueryParameter("deviceId"));
		}
	}

	@Test
	public void uploadSendsAllRowsInBatchesAndDeletesThem() throws Exception {
		// The server must be listening on the proxy port before init starts any upload.
		mServer = new LogServer(proxyPort());
		mCenter.log("one");
		mCenter.log("two");
		mCenter.log("three");
		// Three rows with at most 2 per post give two posts, one and two first and then three.
		mCenter.init(mContext, 2, 1000);
		assertTrue(waitFor(() -> rows().length == 0, 10000));
		assertEquals(asList(asList("one", "two"), asList("three")), mServer.mPosts);
	}

	@Test
	public void failedUploadKeepsBatchAndResendsIt() throws Exception {
		// No server is listening yet, so the proxy port refuses connections and each post fails.
		int port = proxyPort();
		ShadowLog.clear();
		mCenter.log("one");
		mCenter.log("two");
		mCenter.init(mContext, 10, 1000);
		// Waits for MEHttpClient's error log, which shows at least one attempt has failed.
		assertTrue(waitFor(() -> !ShadowLog.getLogsForTag("MEHttpClient").isEmpty(), 10000));
		assertEquals(2, rows().length);
		mCenter.log("three");
		// With the server now on the same port, the expected posts show the kept batch of two is
		// resent as it was, and three goes in its own post despite the limit of 10.
		mServer = new LogServer(port);
		assertTrue(waitFor(() -> rows().length == 0, 10000));
		assertEquals(asList(asList("one", "two"), asList("three")), mServer.mPosts);
	}

	@Test
	public void nothingIsPostedWhileTableIsEmpty() throws Exception {
		mServer = new LogServer(proxyPort());
		mCenter.init(mContext, 10, 1000);
		// With an empty table, no request may be sent within 2.5 seconds, so the wait must time
		// out.
		assertFalse(waitFor(() -> !mServer.mPosts.isEmpty(), 2500));
		// A row logged later is still picked up, which shows the uploader keeps running while
		// idle.
		mCenter.log("late");
		assertTrue(waitFor(() -> rows().length == 0, 10000));
		assertEquals(asList(asList("late")), mServer.mPosts);
	}
}
