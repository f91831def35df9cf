package com.melbero.android.sdk.callbacks;

import android.support.annotation.NonNull;

/**
 * Interface used to provide a callback to enter and exit from a place.
 */
public interface PlaceCallback {
    /**
     * This method is called when the user enters a specific place.
     */
    void didEnterForPlaceId(@NonNull String placeId);

    /**
     * This method is called when the user exits a specific place.
     */
    void didExitForPlaceId(@NonNull String placeId);
}
