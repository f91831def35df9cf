/*
 * Adds the SDK's identification headers to every outgoing OkHttp request: the client key, version,
 * provider, JSON content type and a User-Agent built from the Build fields. An Authorization
 * header is added only once a code is set.
 */
package com.melbero.android.sdk;

import android.os.Build;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

final class HeaderInterceptor implements Interceptor {

    /**
     * addHeader appends rather than replaces, so a header of the same name on the incoming request
     * is kept alongside the new one.
     */
    @Override
    public Response intercept(Chain chain) throws IOException {
        // The User-Agent renders as
        // Android:"<release>"/MelberoSDK:"0.9.7(9)"/MelberoAPI:"0.9.1"/<manufacturer>:"<model>".
        // Locale.ENGLISH keeps the digits ASCII on any device locale.
        final Request.Builder builder = chain
                .request()
                .newBuilder()
                .addHeader("MelberoClientKey", SdkCore.getInstance().getApiKey())
                .addHeader("Version", "0.9.7")
                .addHeader("provider", "android")
                .addHeader("Content-Type", "application/json;charset=utf-8")
                .addHeader("User-Agent", String.format(Locale.ENGLISH,
                        "Android:\"%s\"/TameccoSDK:\"%s(%s)\"/TameccoAPI:\"%s\"/%s:\"%s\"",
                        Build.VERSION.RELEASE,
                        "0.9.7",
                        9,
                        "0.9.1",
                        Build.MANUFACTURER,
                        Build.MODEL));
        // Before an authorization code exists, requests go out without an Authorization header.
        if (SdkCore.getInstance().getAuthorizationCode() != null) {
            builder.addHeader("Authorization", SdkCore.getInstance().getAuthorizationCode());
        }

        // The request is rebuilt through newBuilder, so the original request object is left
        // unchanged.
        return chain.proceed(builder.build());
    }
}
