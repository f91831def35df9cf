/*
 * Gets a GCM registration token on the IntentService worker thread and passes it to the Melbero
 * SDK as the device's push token.
 */
package jp.co.albelio.android.coupon.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.melbero.android.sdk.MelberoServices;

/**
 * push受信用のregistrationIdを取得し、Melberoに登録する
 */
public class RegistrationIntentService extends IntentService {

	private static final String TAG = RegistrationIntentService.class.getSimpleName();

	/**
	 * GCMのプロジェクト番号
	 */
	private static final String PROJECT_NUMBER = "YOUR_GCM_PROJECT_NUMBER";

	public RegistrationIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// onHandleIntent runs off the UI thread, so this blocking token request is allowed here.
		String token = InstanceID.getInstance(this).getToken(PROJECT_NUMBER, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
		Log.d(TAG, "registration token: " + token);
		MelberoServices.Profile.setPushNotificationDeviceToken(token);
	}
}
