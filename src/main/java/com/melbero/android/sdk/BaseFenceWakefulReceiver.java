/*
 * Receives the SDK's fence broadcasts and the boot-completed broadcast and starts
 * FenceIntentService under a wakelock. A boot is turned into a pull action so that the service
 * refreshes geofences. Any other action is ignored, and no wakelock is taken for it.
 */
package com.melbero.android.sdk;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Implementation of {@link android.content.BroadcastReceiver} to run
 * {@link AbstractFenceIntentService} using a wakelock.
 */
abstract class BaseFenceWakefulReceiver extends WakefulBroadcastReceiver {

    private static final String logTag = BaseFenceWakefulReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && context != null) {
            final String action = intent.getAction();
            if ("ACTION_MELBERO_FENCE".equals(action)
                || "ACTION_MELBERO_PULL_FENCE".equals(action)) {
                // The same intent is retargeted rather than copied, so the extras that
                // GeofencingEvent.fromIntent reads in the service travel with it.
                intent.setClass(context, FenceIntentService.class);
                startWakefulService(context, intent);
            } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                intent.setAction("ACTION_MELBERO_PULL_FENCE");
                intent.setClass(context, FenceIntentService.class);
                startWakefulService(context, intent);
            }
        }
    }
}
