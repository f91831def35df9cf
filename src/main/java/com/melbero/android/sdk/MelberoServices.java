/*
 * Publishes the shared SdkCore's Profile, Monitoring and Analytics objects as constants. They are
 * read once, at class initialisation, so later changes to SdkCore's fields are not seen here.
 */
package com.melbero.android.sdk;

import com.melbero.android.sdk.services.Analytics;
import com.melbero.android.sdk.services.Monitoring;
import com.melbero.android.sdk.services.Profile;

/**
 * Available Melbero Service objects.
 */
public final class MelberoServices {

    public static final Profile Profile = SdkCore.getInstance().profile;
    public static final Monitoring Monitoring = SdkCore.getInstance().monitoring;
    public static final Analytics Analytics = SdkCore.getInstance().analytics;
}
