package com.melbero.android.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;

import com.melbero.android.sdk.exceptions.MelberoException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Pattern;

/**
 * Main Melbero SDK entry point.
 */

public final class MelberoClient {
    /**
     * Shared singleton: every MelberoClient that is built wraps the same core.
     */
    private final SdkCore core;

    private MelberoClient(@NonNull final Context context,
                          @NonNull final String baseUrl,
                          @NonNull final String apiKey,
                          @NonNull final ConnectionCallback callback) {
        core = SdkCore.getInstance();
        // A failure from initialize does not throw; it reaches the caller's didFailWithError.
        try {
            core.initialize(context, baseUrl, apiKey, callback);
        } catch (Exception e) {
            callback.didFailWithError(InternalException.toMelberoException(new InternalException(e)));
        }
    }

    /**
     * Passes false to start; building a client does not call start.
     */
    public void connect() {
        core.start(false);
    }

    /**
     * {@code ConnectionCallback} objects are part of the {@code MelberoClient}
     * object implementation. These objects are used to notify listeners
     * (callback methods) during the Melbero connection process.
     */
    public interface ConnectionCallback {

        /**
         * Called when a Melbero server connection is successfully established.
         * @param baseUrl the origin url of the Melbero server
         */
        void didStartWithServer(@NonNull String baseUrl);

        /**
         * Called when a Melbero connection attempt fails.
         * @param e The exception that was thrown.
         */
        void didFailWithError(@NonNull MelberoException e);

    }

    /**
     * To build {@code MelberoClient} objects use this {@code Builder}.
     */
    public static class Builder {

        private Context appContext;
        private String baseUrl;
        private ConnectionCallback callback;

        /**
         * Instantiates a new {@code Builder} with a specified Context.
         *
         * @param context The Context to associate with this {@code Builder} object.
         * @param apiUrl A valid URL object as the Base API url.
         * @param callback The {@code ConnectionCallback} notifier (listener) object for Melbero initialization.
         */
        public Builder(@NonNull final Context context, @NonNull final URL apiUrl, @NonNull final ConnectionCallback callback) {
            // Keeps the application context, so an Activity passed in is not retained.
            appContext = context.getApplicationContext();

            int length = apiUrl.toString().length();
            while (apiUrl.toString().charAt(length - 1) == '/') length--;

            baseUrl = apiUrl.toString().substring(0, length);
            this.callback = callback;
        }

        /**
         * Creates a {@code MelberoClient} with the arguments supplied to this {@code Builder}.
         * Calling this method will immediately create and return a new {@code MelberoClient} object.
         *
         * @return MelberoClient a new {@code MelberoClient}
         * @throws NullPointerException        Context, url, apiKey or callback instances are null.
         * @throws MalformedURLException       url protocol is not valid or contains spaces
         * @throws IllegalArgumentException    apiKey is empty or not found in the metadata in manifest application
         */
        public MelberoClient build() throws MalformedURLException {
            if (appContext == null) {
                throw new NullPointerException("Context cannot be null");
            }

            if (baseUrl == null) {
                throw new NullPointerException("Url cannot be null");
            }

            final Pattern isHttpOrHttps = Pattern.compile("^http(s)?://");
            Pattern containsSpace = Pattern.compile("\\s");

            if (!isHttpOrHttps.matcher(baseUrl).find()) {
                throw new MalformedURLException("Protocol is wrong, should start with http:// or https://" + baseUrl);

            }

            if (containsSpace.matcher(baseUrl).find()) {
                throw new MalformedURLException("Url can't contains space(s):" + baseUrl);
            }

            if (callback == null) {
                throw new NullPointerException("Callback cannot be null");
            }

            String apiKey;

            // The API key is read from the application's manifest meta-data, not passed to the
            // builder.
            try {
                ApplicationInfo ai = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);

                apiKey = ai.metaData.getString("com.melbero.android.sdk.v1.API_KEY");

            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalArgumentException("API_KEY not found. Did you put it into your manifest ?");
            }

            // A missing key throws NullPointerException and an empty one throws
            // IllegalArgumentException. Both messages show the manifest entry to add.
            if (apiKey == null) {
                throw new NullPointerException("Api key cannot be null\n" +
                        "Add into your manifest\n" +
                        "<application>\n" +
                        "\t<meta-data\n" +
                        "\t\tandroid:name=\"com.melbero.android.sdk.v1.API_KEY\"\n" +
                        "\t\tandroid:value=\"{melbero_key}\" />\n" +
                        "</application>");
            }

            if (apiKey.isEmpty()) {
                throw new IllegalArgumentException("Api key cannot be empty\n" +
                        "Add into your manifest\n" +
                        "<application>\n" +
                        "\t<meta-data\n" +
                        "\t\tandroid:name=\"com.melbero.android.sdk.v1.API_KEY\"\n" +
                        "\t\tandroid:value=\"{melbero_key}\" />\n" +
                        "</application>");
            }

            // Every check has passed, so the constructor now initializes the shared core.
            return new MelberoClient(appContext,baseUrl, apiKey, callback);
        }
    }
}
