/*
 * A final, concrete receiver whose behaviour all comes from BaseFenceWakefulReceiver.
 */
package com.melbero.android.sdk;

public final class FenceWakefulReceiver extends BaseFenceWakefulReceiver {
}
