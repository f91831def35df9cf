/*
 * Runs the app from its launcher intent with every requested permission granted and a fixed
 * ANDROID_ID. It shows the first activity, prints and confirms its alert dialog if one is showing,
 * then builds the activity started next. After the SDK's user creation has reached the server, it
 * prints the texts visible on that screen.
 */
package jp.co.albelio.android.coupon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start (not a test): runs the app from its launcher intent against the stand-in
 * servers, as installed, and prints the screen shown after the splash.
 */
public class AppStart extends AppTestBase {

	@Test
	public void start() throws Exception {
		String[] permissions = app().getPackageManager()
				.getPackageInfo(app().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
		shadowOf(app()).grantPermissions(permissions);
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789");

		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		Activity splash = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
		System.out.println("started: " + splash.getClass().getSimpleName());
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only a showing AlertDialog is printed and confirmed; any other dialog is left alone.
		if (dialog instanceof AlertDialog && dialog.isShowing()) {
			print("dialog", dialog.getWindow().getDecorView());
			((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		Intent next = nextStarted();
		Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		// Delayed main-looper work is moved on by a second before the wait for the SDK's
		// user/create request.
		idleFor(1000);
		waitUntil(() -> !server.requests("/sdk/0.9.1/user/create").isEmpty());
		System.out.println("resumed: " + screen.getClass().getName());
		print("screen", screen.getWindow().getDecorView());
	}

	/**
	 * Walks the view tree depth-first. An invisible view skips its whole subtree, and an empty
	 * TextView prints nothing.
	 */
	private static void print(String where, View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(where + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(where, ((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
