package com.melbero.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import jp.co.albelio.android.coupon.AppTestBase;

public class MelberoRetryTest extends AppTestBase {

	/** The Melbero server can't be reached when the app starts. */
	@BeforeClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void aFailedStartIsTriedAgainByTheNextStart() throws Exception {
		try {
			// The failed start is reported on the HTTP client's thread.
			waitUntil(() -> ShadowLog.getLogsForTag("AppBean").stream().anyMatch(log -> log.msg.equals("didFailWithError")));
			assertTrue(server.users().isEmpty());
			assertEquals(null, SdkCore.getInstance().getTrackingId());
		} finally {
			server.restart();
		}
		app().startMelberoSDK();
		waitUntil(() -> server.users().size() == 1 && SdkCore.getInstance().getTrackingId() != null);
	}
}
