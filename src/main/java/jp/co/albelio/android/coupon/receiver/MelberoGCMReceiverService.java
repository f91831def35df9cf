/*
 * Handles an incoming push message. When the data bundle has the custom-data entry, its JSON is
 * read for the shop, coupon and language ids. These go as extras into an intent for
 * SplashActivity, wrapped in a PendingIntent, and a notification showing the alert text is posted
 * with it. getPendingIntent must run before sendNotification, because it draws the random notifyId
 * that both the intent's data URI and the notify call use. Messages without the custom-data entry,
 * or whose JSON lacks any of the three ids, are dropped without a notification.
 */
package jp.co.albelio.android.coupon.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import java.util.UUID;

import jp.co.albelio.android.coupon.R;
import jp.co.albelio.android.coupon.activity.SplashActivity;
import jp.co.albelio.android.coupon.util.MelberoSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class MelberoGCMReceiverService extends GcmListenerService {

    private final String TAG = MelberoGCMReceiverService.class.getSimpleName();

    /**
     * Id for the next notification, written by getPendingIntent and read by sendNotification. A
     * fresh random value per message keeps each posted notification separate instead of replacing
     * the previous one.
     */
    private int notifyId;

    @Override
    public void onMessageReceived(String from, Bundle data)
    {
        Log.d(TAG, "onMessageReceived()");

        if (null != data)
        {
            // Only messages carrying custom data lead to a notification; any other message is
            // logged above and otherwise ignored.
            if (data.containsKey(MelberoSettings.MELBERO_PUSH_PARAM_KEY_CUSTOM_DATA))
            {
                // Bundle.getString yields null for an absent key, so alert and notificationId may
                // be null and are passed on unchecked.
                String alert = data.getString(MelberoSettings.MELBERO_PUSH_PARAM_KEY_ALERT);
                String notificationId = data.getString(MelberoSettings.MELBERO_PUSH_PARAM_KEY_NOTIFICATION_ID);
                String customDataString = data.getString(MelberoSettings.MELBERO_PUSH_PARAM_KEY_CUSTOM_DATA);
                String shopId, couponId, languageId;

                //Creating a pending intent which will be used in notification
                try {
                    // Malformed JSON or a missing key lands in the catch, so no notification is
                    // posted.
                    JSONObject customDataJson = new JSONObject(customDataString);
                    shopId = customDataJson.getString(MelberoSettings.MELBERO_PUSH_PARAM_KEY_SHOP_ID);
                    couponId = customDataJson.getString(MelberoSettings.MELBERO_PUSH_PARAM_KEY_COUPON_ID);
                    languageId = customDataJson.getString(MelberoSettings.MELBERO_PUSH_PARAM_KEY_LANGUAGE_ID);

                    PendingIntent pendingIntent = getPendingIntent(notificationId, shopId, couponId, languageId);
                    sendNotification(alert, pendingIntent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void sendNotification(String alert, PendingIntent pendingIntent)
    {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The three branches build the same notification. From API 21 the notification_small_icon
        // drawable is used and below that notification_icon. API 16 and up use the framework
        // builder, while older releases use the support-library builder and its getNotification().
        if (Build.VERSION.SDK_INT >= 21) {
            Notification.Builder nb = new Notification.Builder(this);
            nb.setWhen(System.currentTimeMillis());
            nb.setContentIntent(pendingIntent);
            nb.setSmallIcon(R.drawable.notification_small_icon);
            nb.setTicker(alert);
            nb.setContentTitle(getString(R.string.app_name));
            nb.setContentText(alert);
            // Sound, vibration and lights follow the system defaults, and auto-cancel removes the
            // notification once it is tapped.
            nb.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
            nb.setAutoCancel(true);

            Notification notification = nb.build();
            notificationManager.notify(notifyId, notification);
        }else if(Build.VERSION.SDK_INT >= 16) {
            Notification.Builder nb = new Notification.Builder(this);
            nb.setWhen(System.currentTimeMillis());
            nb.setContentIntent(pendingIntent);
            nb.setSmallIcon(R.drawable.notification_icon);
            nb.setTicker(alert);
            nb.setContentTitle(getString(R.string.app_name));
            nb.setContentText(alert);
            nb.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
            nb.setAutoCancel(true);

            Notification notification = nb.build();
            notificationManager.notify(notifyId, notification);
        }else {
            NotificationCompat.Builder nb = new NotificationCompat.Builder(this);
            nb.setWhen(System.currentTimeMillis());
            nb.setContentIntent(pendingIntent);
            nb.setSmallIcon(R.drawable.notification_icon);
            nb.setTicker(alert);
            nb.setContentTitle(getString(R.string.app_name));
            nb.setContentText(alert);
            nb.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
            nb.setAutoCancel(true);

            Notification notification = nb.getNotification();
            notificationManager.notify(notifyId, notification);
        }
    }

    private PendingIntent getPendingIntent(String notificationId, String shopId, String couponId, String languageId)
    {
        // Drawn here so the same value ends up in both the data URI below and the later notify
        // call; the hash of a random UUID can be any int, negatives included.
        notifyId = UUID.randomUUID().hashCode();
        Intent intent = new Intent(this, SplashActivity.class);
        intent.putExtra("shop_id", shopId);
        intent.putExtra("coupon_id", couponId);
        intent.putExtra("language_id", languageId);
        intent.putExtra ("notification_id", notificationId);
        // Intents that differ only in extras count as equal when PendingIntents are matched. With
        // request code 0 and FLAG_UPDATE_CURRENT, each message would then overwrite the extras of
        // the previous notification; the unique data URI keeps every one distinct.
        intent.setData(Uri.parse("hiscoupon://msg/id/" + notifyId));
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        return contentIntent;
    }
}
