/*
 * Stand-in for Google Play services (com.google.android.gms), whose app and servers no machine
 * here has: the result of a connection attempt.
 */
package com.google.android.gms.common;

/**
 * 接続結果
 */
public class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;

	private final int errorCode;

	public ConnectionResult(int errorCode) {
		this.errorCode = errorCode;
	}

	public boolean isSuccess() {
		return errorCode == SUCCESS;
	}
}
