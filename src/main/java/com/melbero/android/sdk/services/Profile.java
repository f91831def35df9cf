package com.melbero.android.sdk.services;

import android.Manifest;
import android.support.annotation.IntDef;
import android.support.annotation.RequiresPermission;

import com.melbero.android.sdk.MelberoClient;
import com.melbero.android.sdk.callbacks.ActiveTrackingIdentifierCallback;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;
import java.util.Map;

/**
 * These are user profile operations. Several need a coarse or fine location permission, and
 * getActiveTrackingIdentifier may return null before any identifier exists.
 */
public interface Profile {
    int UNKNOWN = 0;
    int MALE = 1;
    int FEMALE = 2;

    /**
     * Enables the loyalty feature.
     */
    @RequiresPermission(anyOf = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION})
    void setLoyaltyEnabled();

    /**
     * Assign an internal tracking identifier to track your user through the API. This
     * identifier is not intended for advertising purposes.
     *
     * @param identifier String identifying your user.
     * @param callback callback notified when the identifier has been configured or not.
     */
    void setActiveTrackingIdentifier(String identifier, ActiveTrackingIdentifierCallback callback);

    /**
     * Method to retrieve the current Device active tracking identifier.
     * {@link #setActiveTrackingIdentifier(String, ActiveTrackingIdentifierCallback)}
     * This method can return {@code null} if the identifier has not been generated
     * before.
     *
     * @return the String with the active tracking identifier generated or configured.
     * @see #setUserIdentifier(String)
     */
    @RequiresPermission(anyOf = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION})
    String getActiveTrackingIdentifier();

    /**
     * Reset the active tracking identifier.
     *
     * @param callback a connection callback to be able to be notified about when the user
     * identifier has been created.
     */
    @RequiresPermission(anyOf = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION})
    void resetActiveTrackingIdentifierWithCompletion(MelberoClient.ConnectionCallback callback);

    /**
     * Set the user profile birthday.
     *
     * @param userBirthday User profile birthday.
     */
    void setUserBirthday(Date userBirthday);

    /**
     * Set a map with custom data about your user.
     *
     * @param data Map with the custom data to be used by Melbero.
     */
    void setUserCustomData(Map<String, String> data);

    /**
     * With SOURCE retention, lint checks the annotation, but it is not present at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({UNKNOWN, MALE, FEMALE})
    @interface Gender {}

    /**
     * Set the user gender using the following values:
     * {@link #MALE} or {@link #FEMALE}
     *
     * @param gender User profile gender.
     */
    void setUserGender(@Gender int gender);

    /**
     * Set the directly the user unique identifier.  This identifier is not intended
     * for advertising purposes.
     *
     * @param userIdentifier User profile identifier.
     */
    void setUserIdentifier(String userIdentifier);

    /**
     * Set the language of the user.
     *
     * @param userLanguage User profile language.
     */
    void setUserLanguage(String userLanguage);

    /**
     * Set the push notification device token.
     *
     * @param deviceToken String with the device token obtained when your app was registered to
     * receive remote notifications.
     */
    void setPushNotificationDeviceToken(String deviceToken);
}
