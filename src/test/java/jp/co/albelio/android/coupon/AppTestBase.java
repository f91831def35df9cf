/*
 * Base for the Robolectric tests. One StubServer per JVM serves the coupon, survey and Melbero
 * URLs, which the app reads from system properties. Before each test the location permissions are
 * granted. After it, the base waits for traffic to stop, then uses reflection to clear the statics
 * and SDK fields that outlive the test's application, and resets the server. Polling helpers run
 * the main looper until a condition holds or traffic settles.
 */
package jp.co.albelio.android.coupon;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;


import com.google.android.gms.location.LocationServices;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import jp.co.albelio.android.coupon.util.MelberoSettings;
import stubserver.StubServer;

/**
 * Runs the app under Robolectric against the stand-in server, which starts once per JVM.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected static StubServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// The field is static, so later test classes in the same JVM reuse the first server.
		if (server == null) {
			server = StubServer.start(0);
		}
		System.setProperty("coupon.server", server.getBaseUrl());
		System.setProperty("survey.server", server.getBaseUrl());
		System.setProperty("melbero.server", server.getBaseUrl());
	}

	@Before
	public void setUpApp() throws Exception {
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	/** Statics that outlive the test's application are reset for the next one. */
	@After
	public void resetStatics() throws Exception {
		// The test's requests and their callbacks finish first, so none reaches the next test.
		settle();
		MelberoSettings.bReqDownloadByMelberoNotifyFlg = false;
		// Shared preferences, database helpers, the image cache and the SDK core's fields live in
		// statics. Without this reset, a later test would see this test's data.
		setStatic(Class.forName("android.app.ContextImpl"), "sSharedPrefsCache", null);
		setStatic(Class.forName("jp.co.albelio.android.coupon.util.DbHelper"), "instance", null);
		setStatic(Class.forName("com.melbero.android.sdk.LocalDatabase"), "instance", null);
		((Map<?, ?>) getStatic(Class.forName("jp.co.albelio.android.coupon.service.ImageService"), "cache")).clear();
		Object core = getStatic(Class.forName("com.melbero.android.sdk.SdkCore"), "instance");
		setField(core, "authorizationCode", null);
		setField(core, "trackingId", null);
		Object monitor = getField(core, "monitoringService");
		setField(monitor, "listening", false);
		// Each monitor field is either a map or a collection, and both kinds are emptied in place.
		for (String list : new String[] {"validWifis", "zones", "reports", "sensorBssids"}) {
			Object value = getField(monitor, list);
			if (value instanceof Map) {
				((Map<?, ?>) value).clear();
			} else {
				((Collection<?>) value).clear();
			}
		}
		((List<?>) getField(LocationServices.GeofencingApi, "watched")).clear();
		server.reset();
	}

	protected static AppBean app() {
		return (AppBean) RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds (10 s at most). */
	protected static void waitUntil(BooleanSupplier condition) {
		// Polls every 20 ms, idling the looper before each check so that work posted from other
		// threads runs. After 10000 ms the test fails.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		fail("condition not met in time");
	}

	/**
	 * Waits until no request has reached the server for 150 ms. The SDK's HTTP callbacks run on
	 * the client's threads, so by then they have run too.
	 */
	protected static void settle() {
		int seen;
		// A round is five idle-and-sleep steps, about 150 ms. The loop repeats while the request
		// count changed during the round: 4 then 5 requests loops again, while 5 then 5 ends.
		do {
			seen = server.requestCount();
			for (int i = 0; i < 5; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
		} while (seen != server.requestCount());
	}

	/** Moves the main looper's clock on, running what falls due. */
	protected static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		return controller.get();
	}

	/** The next activity started from the app, waited for. */
	protected static Intent nextStarted() {
		final Intent[] started = new Intent[1];
		// getNextStartedActivity takes the intent off Robolectric's queue, so each call returns
		// the next one.
		waitUntil(() -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null);
		return started[0];
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static boolean visible(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	protected static Object getStatic(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	protected static Object getField(Object target, String name) throws Exception {
		// getDeclaredField finds only fields declared on the exact runtime class, not inherited
		// ones.
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	protected static void setField(Object target, String name, Object value) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}
}
