/*
 * Captures one of two kinds of failure as plain data. Type 1 is an HTTP error response, holding
 * its status code and the "error" field of its JSON body. Type 2 is a thrown Throwable, holding
 * its class simple name and message. toMelberoException turns either kind into the public
 * MelberoException, mapping an unknown host to 241 and a socket timeout to 242 with localized
 * messages.
 */
package com.melbero.android.sdk;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.melbero.android.sdk.exceptions.MelberoException;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import retrofit2.Response;

final class InternalException extends Exception {

    private final String error;
    private final int type;
    private final String clazz;

    /**
     * Only the response constructor sets this, so it stays 0 for the throwable-based kind.
     */
    private int code = 0;

    /**
     * Keeps only the class simple name and message. toMelberoException matches on that name.
     */
    public InternalException(Throwable throwable) {
        this.type = 2;
        this.clazz = throwable.getClass().getSimpleName();
        this.error = throwable.getMessage();
    }

    /**
     * Example: status 401 with body {"error":"bad key"} gives code 401 and error "bad key".
     */
    public <T> InternalException(Response<T> response) {
        this.code = response.code();
        this.type = 1;

        JsonObject errorBody;
        try {
            final Gson parser = new Gson();
            errorBody = parser.fromJson(response.errorBody().string(), JsonObject.class);
        } catch (IOException | JsonSyntaxException | NullPointerException e) {
            errorBody = null;
        }

        this.error = errorBody != null && errorBody.has("error")
                ? errorBody.get("error").getAsString() : "";
        this.clazz = "";
    }

    public static MelberoException toMelberoException(InternalException e) {
        final MelberoException exception;
        if (e.type == 1) {
            exception = !e.error.isEmpty()
                    ? new MelberoException(e.code, e.error)
                    : new MelberoException(e.code, "");
        } else if (e.type == 2) {
            // The match is on the exact simple name, so a subclass with a different name falls to
            // the generic branch; the localized text requires SdkCore's context.
            if (e.clazz.equals(UnknownHostException.class.getSimpleName())) {
                exception = new MelberoException(241,
                        SdkCore.getInstance().getContext().getString(R.string.melbero_network_unknown_host_exception));
            } else if (e.clazz.equals(SocketTimeoutException.class.getSimpleName())) {
                exception = new MelberoException(242,
                        SdkCore.getInstance().getContext().getString(R.string.melbero_network_socket_time_exception));
            } else {
                exception = new MelberoException(e.type, e.error);
            }
        } else {
            exception = new MelberoException(0, "Unknown Error");
        }

        return exception;
    }

    /**
     * Returns the HTTP status for a response failure, or 0 for a throwable-based one.
     */
    int getCode() {
        return code;
    }

    /**
     * The status code is not included in this text.
     */
    @Override
    public String toString() {
        return "InternalException{" +
                "error='" + error + '\'' +
                ", type=" + type +
                ", clazz=" + clazz +
                '}';
    }
}
