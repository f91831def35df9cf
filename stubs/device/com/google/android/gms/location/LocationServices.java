/*
 * Stand-in for Google Play services (com.google.android.gms): the location APIs.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/**
 * 位置情報サービス
 */
public final class LocationServices {
	public static final Api API = new Api();
	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
	public static final GeofencingApi GeofencingApi = new GeofencingApi();
}
