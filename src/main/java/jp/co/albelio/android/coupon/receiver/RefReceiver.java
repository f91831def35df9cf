/*
 * Stores the referrer extra of an incoming broadcast in the default shared preferences under
 * CAMPAIGN_CODE, replacing any earlier value; a null or empty referrer leaves the stored value
 * untouched.
 */
package jp.co.albelio.android.coupon.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import jp.co.albelio.android.coupon.util.StringUtils;

public class RefReceiver extends BroadcastReceiver {

	private static final String CAMPAIGN_CODE = "CAMPAIGN_CODE";

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		if(StringUtils.isNotEmpty(referrer)) {
			Log.d("[REFERRER]", referrer);

			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			// apply writes to disk in the background, so the call returns before the write
			// finishes.
			preferences.edit().putString(CAMPAIGN_CODE, referrer).apply();

		}
	}

}
