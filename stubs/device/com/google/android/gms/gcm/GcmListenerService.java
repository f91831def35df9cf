/*
 * Stand-in for Google Play services (com.google.android.gms): GCM messages reach the app as the
 * intents this service is started with; each one is handed to onMessageReceived.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * GCM メッセージの受信サービス
 */
public abstract class GcmListenerService extends Service {
	public void onMessageReceived(String from, Bundle data) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			onMessageReceived(intent.getStringExtra("from"), intent.getExtras());
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
