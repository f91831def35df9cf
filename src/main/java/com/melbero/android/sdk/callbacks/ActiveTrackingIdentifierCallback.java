package com.melbero.android.sdk.callbacks;

/**
 * Interface used to be notified about when the library has set the active tracking
 * identifier.
 */
public interface ActiveTrackingIdentifierCallback {
    /**
     * Method called when the library has configured correctly the active tracking identifier.
     */
    void onSuccess();

    /**
     * Method called when the active tracking identifier has not been able to be configured.
     */
    void onFailure();
}
