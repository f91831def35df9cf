/*
 * Gson request body for reporting user activity events. It stamps the current time in whole
 * seconds and a playback flag when constructed, then collects events appended one at a time.
 */
package com.melbero.android.sdk;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

final class ActivityPayload {

    @SuppressWarnings("FieldCanBeLocal")
    @SerializedName("current_time")
    private long currentTime;

    @SuppressWarnings("FieldCanBeLocal")
    @SerializedName("playback")
    private boolean playback;

    @SuppressWarnings("FieldCanBeLocal")
    @SerializedName("activities")
    private List<ActivityEvent> activities;

    public ActivityPayload(boolean playback) {
        // Integer division truncates milliseconds to Unix seconds; for example, 12999 ms becomes
        // 12.
        this.currentTime = System.currentTimeMillis() / 1000;
        this.playback = playback;
        this.activities = new ArrayList<>();
    }

    public void addActivity(ActivityEvent event) {
        activities.add(event);
    }

    /**
     * One serialized entry in the activities list; the notification ID may be left null for events
     * without one.
     */
    static final class ActivityEvent {

        @SuppressWarnings("FieldCanBeLocal")
        @SerializedName("event")
        private String event;

        @SuppressWarnings("FieldCanBeLocal")
        @SerializedName("occurred_at")
        private long occurredAt;

        @SuppressWarnings("FieldCanBeLocal")
        @SerializedName("notification_id")
        private String notificationId;

        public ActivityEvent(String event, long occurredAt, String notificationId) {
            this.event = event;
            this.occurredAt = occurredAt;
            this.notificationId = notificationId;
        }
    }
}
