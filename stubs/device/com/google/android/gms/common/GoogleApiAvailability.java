/*
 * Stand-in for Google Play services (com.google.android.gms): the services count as installed.
 */
package com.google.android.gms.common;

import android.content.Context;

/**
 * Google Play services の有無
 */
public class GoogleApiAvailability {
	private static final GoogleApiAvailability instance = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return instance;
	}

	public int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
