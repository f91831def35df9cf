/*
 * Holds the process-wide SDK state in one eagerly created singleton. This covers the application
 * context, versioned server URL, API key, Retrofit request service and Google API client, plus the
 * tracking ID and authorization code. initialize must run before start or any ApiRequests call,
 * because it sets the context and creates the request service. start restores credentials from the
 * local database or asks the server for a new user, then refreshes geofences and reports through
 * the connection callback. The three service objects are also exposed through their interface
 * types.
 */
package com.melbero.android.sdk;

import android.app.AlarmManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.gson.JsonObject;
import com.melbero.android.sdk.exceptions.MelberoException;
import com.melbero.android.sdk.services.Analytics;
import com.melbero.android.sdk.services.Monitoring;
import com.melbero.android.sdk.services.Profile;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Core of the Melbero SDK that handles all dependencies.
 */
final class SdkCore {
    private static final String TAG = SdkCore.class.getSimpleName();
    /**
     * Created at class load; getInstance never builds a new one.
     */
    private static final SdkCore instance = new SdkCore();

    // statics
    private Context context;
    private AlarmManager alarmManager;

    // globals
    private String baseUrl;
    private String apiKey;
    private MelberoClient.ConnectionCallback connectionCallback;

    // state variables
    private GoogleApiClient googleApiClient;
    private RetrofitRequest requestService;
    private String authorizationCode = null;
    private String trackingId = null;

    private boolean playback = false;

    // services
    protected final WifiPlaceMonitor monitoringService = new WifiPlaceMonitor();
    protected final ProfileService profileService = new ProfileService();
    protected final AnalyticsImpl analyticsService = new AnalyticsImpl();
    /**
     * The same three objects as above, typed as their interfaces.
     */
    final Monitoring monitoring = monitoringService;
    final Profile profile = profileService;
    final Analytics analytics = analyticsService;

    private SdkCore() {
    }

    public static synchronized SdkCore getInstance() {
        return instance;
    }

    /**
     * Builds a client that trusts only the certificates named in the certificate string array and
     * stored as raw resources. Each name resolves to a raw resource ID, is parsed as X.509, and
     * goes into an in-memory key store as ca0, ca1 and so on. Returns null when a certificate
     * fails to parse, the array is empty, or key store or TLS setup throws.
     */
    private Retrofit createRetrofit() {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            if (cf != null) {
                Resources res = getContext().getResources();

                String[] raws = res.getStringArray(R.array.certificate);

                List<Certificate> certificates = new ArrayList<>();
                for (int i = 0, len = raws.length; i < len; i++) {
                    // getIdentifier returns 0 for an unknown name, so openRawResource throws
                    // Resources.NotFoundException, which the outer catch turns into a null result.
                    int id = res.getIdentifier(raws[i], "raw", getContext().getPackageName());
                    InputStream caInput = new BufferedInputStream(
                            context.getResources().openRawResource(id));

                    try {
                        certificates.add(i, cf.generateCertificate(caInput));
                    } catch (CertificateException e) {
                        return null;
                    } finally {
                        try {
                            caInput.close();
                        } catch (IOException ignored) {
                        }
                    }
                }

                if (!certificates.isEmpty()) {
                    String keyStoreType = KeyStore.getDefaultType();

                    SSLContext ctx = null;
                    try {
                        KeyStore keyStore = KeyStore.getInstance(keyStoreType);

                        // Loading with a null stream creates an empty key store, which only the
                        // bundled certificates then fill.
                        keyStore.load(null, null);

                        for (int i = 0, len = certificates.size(); i < len; i++) {
                            keyStore.setCertificateEntry("ca" + i, certificates.get(i));
                        }

                        TrustManagerFactory tmf = TrustManagerFactory
                                .getInstance(TrustManagerFactory.getDefaultAlgorithm());

                        tmf.init(keyStore);

                        ctx = SSLContext.getInstance("TLS");
                        ctx.init(null, tmf.getTrustManagers(), null);
                    } catch (KeyStoreException | CertificateException | IOException
                            | NoSuchAlgorithmException | KeyManagementException ignored) {
                        return null;
                    }

                    // Both this client and the fallback client in initialize add
                    // HeaderInterceptor.
                    OkHttpClient client = new OkHttpClient.Builder()
                            .sslSocketFactory(ctx.getSocketFactory())
                            .addInterceptor(new HeaderInterceptor())
                            .build();

                    return new Retrofit.Builder()
                            .client(client)
                            .baseUrl(baseUrl)
                            .addConverterFactory(GsonConverterFactory.create())
                            .build();
                }
            }
        } catch (CertificateException | Resources.NotFoundException ignored) {
        }

        return null;
    }

    /**
     * Initializes the connection to the Melbero server.
     * @param context  The application context.
     * @param baseUrl  The server URL.
     * @param apiKey  The API key.
     * @param callback  The callback for connection info.
     */
    void initialize(@NonNull Context context, @NonNull String baseUrl, @NonNull String apiKey,
                    @NonNull MelberoClient.ConnectionCallback callback) {
        this.context = context.getApplicationContext();
        this.alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        // Appends a fixed sdk version path to the caller's base. Retrofit requires the trailing
        // slash for relative endpoint paths.
        this.baseUrl = String.format(Locale.ENGLISH, "%s/sdk/%s/", baseUrl, "0.9.1");
        this.apiKey = apiKey;
        this.connectionCallback = callback;

        // first initialize the local database
        LocalDatabase.initialize(context);

        Retrofit retrofit = createRetrofit();

        // Reached whenever createRetrofit returns null, including when the certificate array is
        // empty.
        if (retrofit == null) {
            // cannot create a secure client connection, so the plain one still identifies the SDK
            retrofit = new Retrofit.Builder()
                    .client(new OkHttpClient.Builder().addInterceptor(new HeaderInterceptor()).build())
                    .baseUrl(this.baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }

        // create the Google Services connection
        googleApiClient = new GoogleApiClient.Builder(this.context)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(@Nullable Bundle bundle) {
                        // Geofences are refreshed here only once an authorization code exists;
                        // otherwise start triggers the refresh after obtaining credentials.
                        if (authorizationCode != null)
                            profileService.refreshGeofences();
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        // do nothing
                    }
                }).addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                        // do nothing
                    }
                }).addApi(LocationServices.API).build();

        // connect is asynchronous, so onConnected fires later on its own.
        googleApiClient.connect();

        // create the REST service
        requestService = retrofit.create(RetrofitRequest.class);
    }

    /**
     * A null ID is ignored. Otherwise the pair is saved with the current authorizationCode, so
     * callers set that code first, as start does.
     */
    void setTrackingId(String trackingId) {
        if (trackingId != null) {
            this.trackingId = trackingId;
            LocalDatabase.StringPairTable.savePair(this.trackingId, authorizationCode);
        }
    }

    /**
     * With force true, a new user is always requested even when stored credentials exist.
     */
    void start(boolean force) {
        // try restoring from local database
        String[] serverAuth = new String[2];

        // serverAuth[0] receives the tracking ID and serverAuth[1] the authorization code.
        LocalDatabase.StringPairTable.loadPair(serverAuth);

        // The code is assigned before setTrackingId, so the pair that setTrackingId saves again
        // keeps it.
        authorizationCode = serverAuth[1];
        setTrackingId(serverAuth[0]);

        // do we need to create a new user?
        if (trackingId != null && authorizationCode != null && !force) {
            // Reached only when both stored values are present and force is false, so no request
            // to create a user is made.
            profileService.refreshGeofences();

            connectionCallback.didStartWithServer(trackingId);
        } else {
            // we try to create a new user
            ApiRequests.createUser(new ApiRequests.ApiCallback<JsonObject>() {
                @Override
                public void onSuccess(@NonNull JsonObject result) {
                    // The server value is stored with a "code=" prefix; for example, abc becomes
                    // "code=abc". If the key is absent, the earlier value stays.
                    if (result.has("authorization_code"))
                        authorizationCode = "code=" + result.get("authorization_code").getAsString();

                    if (result.has("tracking_id")) {
                        // Persists the new tracking ID together with the authorization code set
                        // just above.
                        setTrackingId(result.get("tracking_id").getAsString());

                        profileService.refreshGeofences();

                        connectionCallback.didStartWithServer(trackingId);
                    } else {
                        // A response without tracking_id counts as a failure with error code 2,
                        // and nothing is saved.
                        connectionCallback.didFailWithError(new MelberoException(
                                2, "No Tracking ID"
                        ));
                    }
                }

                @Override
                public void onError(@NonNull InternalException e, @NonNull String body) {
                    connectionCallback.didFailWithError(InternalException.toMelberoException(e));
                }
            });

            // we try to reset everything
            if (force)
                LocalDatabase.StringPairTable.clearAllTables();
        }
    }

    MelberoClient.ConnectionCallback getConnectionCallback() {
        return connectionCallback;
    }

    void setPlayback(boolean playback) {
        this.playback = playback;
    }

    Context getContext() {
        return context;
    }

    String getApiKey() {
        return apiKey;
    }

    /**
     * Null until initialize has run.
     */
    RetrofitRequest getRequestService() {
        return requestService;
    }


    GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }

    boolean isPlayback() {
        return playback;
    }

    AlarmManager getAlarmManager() {
        return alarmManager;
    }

    String getAuthorizationCode() {
        return authorizationCode;
    }

    String getTrackingId() {
        return trackingId;
    }
}
