/*
 * A final, concrete service whose behaviour all comes from AbstractFenceIntentService.
 */
package com.melbero.android.sdk;

public final class FenceIntentService extends AbstractFenceIntentService {

}
