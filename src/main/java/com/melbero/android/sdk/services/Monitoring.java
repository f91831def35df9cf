package com.melbero.android.sdk.services;

import android.Manifest;
import android.support.annotation.RequiresPermission;

import com.melbero.android.sdk.callbacks.PlaceCallback;

/**
 * This is the place-detection lifecycle. start needs a coarse or fine location permission and a
 * PlaceCallback for enter and exit events, and stop ends detection.
 */
public interface Monitoring {

    /**
     * Informs if the user is inside a place or not.
     *
     * @return {@code true} if the user is inside a place.
     */
    boolean isInsidePlace();

    /**
     * Start the feature to be able to detect physical locations.
     *
     * @param callback the {@link PlaceCallback} implemented to know when the user has entered or
     * exited from a specific place
     */
    @RequiresPermission(anyOf = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION})
    void start(PlaceCallback callback);

    /**
     * Stop the feature to be able to detect physical locations.
     */
    void stop();
}
