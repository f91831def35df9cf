/*
 * Reacts to the geofence-triggered broadcast from the Melbero SDK. Each Payload in the broadcast's
 * list becomes its own notification, whose tap opens SplashActivity with the payload's shop,
 * coupon and language ids and its notification id as extras. For every payload, getPendingIntent
 * first draws a random notifyId, which is used both in the intent's data URI and by the following
 * sendNotification call, so the two must keep that order. A broadcast with any other action, a
 * null context or intent, or a missing or empty list posts nothing.
 */
package jp.co.albelio.android.coupon.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.melbero.android.sdk.models.Payload;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.co.albelio.android.coupon.R;
import jp.co.albelio.android.coupon.activity.SplashActivity;

public class MelberoGeoFencesBroadcastReceiver extends BroadcastReceiver {

    private final String TAG = MelberoGeoFencesBroadcastReceiver.class.getSimpleName();

    /**
     * Shared between getPendingIntent and sendNotification and overwritten once per payload, so it
     * only holds the id of the notification currently being built.
     */
    private int notifyId;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d(TAG, "onReceive()");
        if (null != intent && null != context)
        {
            final String action = intent.getAction();
            // Any action other than the fences-triggered one is ignored.
            if (Payload.ACTION_FENCES_TRIGGERED.equals(action))
            {
                final List<Payload> payloadList = intent.getParcelableArrayListExtra(Payload.EXTRA_PAYLOAD);
                if (null != payloadList)
                {
                    if (!payloadList.isEmpty())
                    {
                        for (int i = 0; i < payloadList.size(); i++)
                        {
                            final Payload payload = payloadList.get(i);
                            // Each payload starts from "", so one that lacks a key carries no
                            // earlier payload's value.
                            String shopId = "";
                            String couponId = "";
                            String language_id = "";
                            final String notificationId = payload.getNotificationId();
                            final String alert = payload.getAlert();

                            // A key missing from the custom data leaves the matching id as an
                            // empty string, which still goes into the intent as an extra.
                            final Map<String, String> customData = payload.getCustomData();
                            if (customData.containsKey("shop_id")) {
                                shopId = customData.get("shop_id");
                            }
                            if (customData.containsKey("coupon_id")) {
                                couponId = customData.get("coupon_id");
                            }
                            if (customData.containsKey("language_id")) {
                                language_id = customData.get("language_id");
                            }

                            //Creating a pending intent which will be used in notification
                            PendingIntent pendingIntent = getPendingIntent(context, notificationId, shopId, couponId, language_id);
                            // Called right after getPendingIntent so that notify uses the notifyId
                            // carried by the intent's data URI; with several payloads, each one
                            // gets its own notification.
                            sendNotification(context, alert, pendingIntent);
                        }
                    }//end if
                }
            }//end if
        }//end if
    }

    private void sendNotification(Context context, String alert, PendingIntent pendingIntent)
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // As in the push path, API 21 and up uses notification_small_icon and lower levels use
        // notification_icon. Below API 16 the support builder is used together with
        // getNotification().
        if (Build.VERSION.SDK_INT >= 21) {
            Notification.Builder nb = new Notification.Builder(context);
            nb.setWhen(System.currentTimeMillis());
            nb.setContentIntent(pendingIntent);
            nb.setSmallIcon(R.drawable.notification_small_icon);
            nb.setTicker(alert);
            nb.setContentTitle(context.getString(R.string.app_name));
            nb.setContentText(alert);
            // System default sound, vibration and lights; auto-cancel clears the notification once
            // it is tapped.
            nb.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
            nb.setAutoCancel(true);

            Notification notification = nb.build();
            notificationManager.notify(notifyId, notification);
        }else if(Build.VERSION.SDK_INT >= 16) {
            Notification.Builder nb = new Notification.Builder(context);
            nb.setWhen(System.currentTimeMillis());
            nb.setContentIntent(pendingIntent);
            nb.setSmallIcon(R.drawable.notification_icon);
            nb.setTicker(alert);
            nb.setContentTitle(context.getString(R.string.app_name));
            nb.setContentText(alert);
            nb.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
            nb.setAutoCancel(true);

            Notification notification = nb.build();
            notificationManager.notify(notifyId, notification);
        }else {
            NotificationCompat.Builder nb = new NotificationCompat.Builder(context);
            nb.setWhen(System.currentTimeMillis());
            nb.setContentIntent(pendingIntent);
            nb.setSmallIcon(R.drawable.notification_icon);
            nb.setTicker(alert);
            nb.setContentTitle(context.getString(R.string.app_name));
            nb.setContentText(alert);
            nb.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
            nb.setAutoCancel(true);

            Notification notification = nb.getNotification();
            notificationManager.notify(notifyId, notification);
        }
    }

    /**
     * Builds the tap intent for one payload and, as a side effect, sets notifyId for the
     * notification that sendNotification posts next.
     */
    private PendingIntent getPendingIntent(Context context, String notificationId, String shopId, String couponId, String language_id)
    {
        notifyId = UUID.randomUUID().hashCode();
        Intent intent = new Intent(context.getApplicationContext(), SplashActivity.class);
        intent.putExtra("shop_id", shopId);
        intent.putExtra("coupon_id", couponId);
        intent.putExtra("language_id", language_id);
        intent.putExtra ("notification_id", notificationId);
        // The random id in the data URI keeps each PendingIntent distinct. Intents differing only
        // in extras would match, and FLAG_UPDATE_CURRENT with request code 0 would then rewrite
        // the extras of notifications already shown. For example, two payloads in one broadcast
        // get URIs ending in two different random ids and each keeps its own shop and coupon
        // extras.
        intent.setData(Uri.parse("hiscoupon://msg/id/" + notifyId));
        PendingIntent contentIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        return contentIntent;
    }
}
