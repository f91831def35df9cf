/*
 * Stand-in for Google Play services (com.google.android.gms): the GCM scope of a registration
 * token.
 */
package com.google.android.gms.gcm;

/**
 * GCM
 */
public class GoogleCloudMessaging {
	public static final String INSTANCE_ID_SCOPE = "GCM";
}
