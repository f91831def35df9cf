package com.melbero.android.sdk.services;

import java.util.List;

/**
 * One overload reports a single opened notification ID, and the other reports a list of them.
 */
public interface Analytics {
    /**
     * Manually report an event in which the user has opened a notification.
     *
     * @param notificationId The ID of the notification that was opened
     */
    void logEventNotificationOpened(String notificationId);

    /**
     * Manually report events in which the user has opened some notifications.
     *
     * @param notificationIds One list with the IDs of notifications that were opened
     */
    void logEventNotificationOpened(List<String> notificationIds);
}
