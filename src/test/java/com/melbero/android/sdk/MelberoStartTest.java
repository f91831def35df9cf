/*
 * Checks the SDK's connect flow against the local StubServer. The app's own start creates one
 * user, stores its tracking id and authorization code as a pair in LocalDatabase, and sends the
 * profile's push and language fields. A second connect, with the code cleared from memory, reuses
 * the stored pair rather than creating another user. A second test checks the error codes and
 * message text that failures carry.
 */
package com.melbero.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.annotation.NonNull;

import com.melbero.android.sdk.exceptions.MelberoException;

import org.junit.Test;

import java.net.URL;
import java.net.UnknownHostException;

import jp.co.albelio.android.coupon.AppTestBase;

public class MelberoStartTest extends AppTestBase {

	private static final String USER_CREATE = "/sdk/0.9.1/user/create";

	@Test
	public void startCreatesAUserKeepsItAndASecondStartRestoresIt() throws Exception {
		// The pair is stored on the HTTP client's thread, just after the id is set.
		String[] stored = new String[2];
		waitUntil(() -> {
			LocalDatabase.StringPairTable.loadPair(stored);
			return !server.users().isEmpty() && stored[0] != null;
		});
		String trackingId = server.users().get(0).get("tracking_id").getAsString();
		assertEquals(trackingId, MelberoServices.Profile.getActiveTrackingIdentifier());
		assertEquals(trackingId, stored[0]);
		waitUntil(() -> server.users().get(0).getAsJsonObject("profile").has("push_notification")
				&& server.users().get(0).getAsJsonObject("profile").has("lang"));

		// A new process starts without the code in memory; the restore keeps it stored.
		String code = stored[1];
		// With the in-memory code cleared, connect must go through the stored pair. The checks
		// below expect the stored code unchanged and still just one user/create request.
		setField(SdkCore.getInstance(), "authorizationCode", null);
		final String[] started = new String[1];
		new MelberoClient.Builder(app(), new URL(server.getBaseUrl()), new MelberoClient.ConnectionCallback() {
			@Override
			public void didStartWithServer(@NonNull String id) {
				started[0] = id;
			}

			@Override
			public void didFailWithError(@NonNull MelberoException e) {
			}
		}).build().connect();
		// started[0] is read straight after connect, so the restore is expected to call back
		// before connect returns.
		assertEquals(trackingId, started[0]);
		LocalDatabase.StringPairTable.loadPair(stored);
		assertEquals(code, stored[1]);
		idleFor(100);
		assertEquals(1, server.requests(USER_CREATE).size());
	}

	@Test
	public void failuresReachTheCallbackWithTheirText() throws Exception {
		waitUntil(() -> SdkCore.getInstance().getTrackingId() != null);
		// Clearing the tables drops the stored pair, so this connect has to reach the address with
		// nothing answering, and it fails.
		LocalDatabase.StringPairTable.clearAllTables();
		final MelberoException[] failed = new MelberoException[1];
		new MelberoClient.Builder(app(), new URL("http://127.0.0.1:1"), new MelberoClient.ConnectionCallback() {
			@Override
			public void didStartWithServer(@NonNull String id) {
			}

			@Override
			public void didFailWithError(@NonNull MelberoException e) {
				failed[0] = e;
			}
		}).build().connect();
		waitUntil(() -> failed[0] != null);
		assertEquals(2, getField(failed[0], "errorCode"));

		MelberoException unknownHost = InternalException.toMelberoException(new InternalException(new UnknownHostException("host")));
		assertEquals(241, getField(unknownHost, "errorCode"));
		assertEquals(app().getString(R.string.melbero_network_unknown_host_exception), unknownHost.getMessage());
		assertTrue(unknownHost.getMessage().length() > 0);
	}
}
