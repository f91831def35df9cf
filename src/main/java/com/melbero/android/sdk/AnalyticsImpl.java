/*
 * Builds batches of notification activity events, one event per id, each stamped with the current
 * Unix time in seconds. Activation events are returned as an unexecuted Retrofit call for the
 * caller to run synchronously. Open events are sent at once through ApiRequests with callbacks
 * that discard both the result and the error.
 */
package com.melbero.android.sdk;

import android.support.annotation.NonNull;

import com.google.gson.JsonObject;
import com.melbero.android.sdk.services.Analytics;

import java.util.List;

import retrofit2.Call;

final class AnalyticsImpl implements Analytics {

    private static final String logTag = AnalyticsImpl.class.getSimpleName();

    /**
     * Returns null for a null or empty list, so callers must check before executing; seconds come
     * from integer division, so 1500 ms becomes 1.
     */
    Call<JsonObject> createActivateCall(List<String> notificationIds) {
        Call<JsonObject> call = null;
        if (notificationIds != null && !notificationIds.isEmpty()) {
            ActivityPayload activityPayload = new ActivityPayload(false);
            for (String id : notificationIds) {
                activityPayload.addActivity(new ActivityPayload.ActivityEvent(
                        "notification.activate", System.currentTimeMillis() / 1000, id));
            }
            call = SdkCore.getInstance().getRequestService().sendActivities(activityPayload);
        }

        return call;
    }

    @Override
    public void logEventNotificationOpened(String notificationId) {
        // A null or empty id sends nothing.
        if (notificationId != null && !notificationId.isEmpty()) {
            ActivityPayload activityPayload = new ActivityPayload(false);
            activityPayload.addActivity(new ActivityPayload.ActivityEvent(
                    "notification.open", System.currentTimeMillis() / 1000, notificationId));
            sendBatch(activityPayload);
        }
    }

    @Override
    public void logEventNotificationOpened(List<String> notificationIds) {
        if (notificationIds != null && !notificationIds.isEmpty()) {
            ActivityPayload activityPayload = new ActivityPayload(false);
            // The time is read once per event, so events in one batch can fall on different
            // seconds.
            for (String id : notificationIds) {
                activityPayload.addActivity(new ActivityPayload.ActivityEvent(
                        "notification.open", System.currentTimeMillis() / 1000, id));
            }
            sendBatch(activityPayload);
        }
    }

    private void sendBatch(ActivityPayload activityPayload) {
        // Both callbacks are empty, so the caller never learns whether the batch was delivered.
        ApiRequests.sendActivities(activityPayload, new ApiRequests.ApiCallback<JsonObject>() {
            @Override
            public void onSuccess(@NonNull JsonObject response) {

            }

            @Override
            public void onError(@NonNull InternalException exception, @NonNull String error) {

            }
        });

    }

}
