/*
 * Stand-in for Google Play services (com.google.android.gms): names an API a client asks for.
 */
package com.google.android.gms.common.api;

/**
 * クライアントが使う API
 */
public final class Api {
}
