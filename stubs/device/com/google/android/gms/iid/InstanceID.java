/*
 * Stand-in for Google Play services (com.google.android.gms): the registration token, made once
 * per install and kept in the app's preferences.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * インストールごとの ID とトークン
 */
public class InstanceID {
	private final SharedPreferences preferences;

	private InstanceID(Context context) {
		preferences = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context);
	}

	public synchronized String getToken(String authorizedEntity, String scope) {
		String key = authorizedEntity + "|" + scope;
		String token = preferences.getString(key, null);
		if (token == null) {
			token = UUID.randomUUID().toString();
			preferences.edit().putString(key, token).commit();
		}
		return token;
	}
}
