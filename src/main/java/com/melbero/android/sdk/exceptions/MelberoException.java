/*
 * Checked exception carrying an integer code and a message; the message goes to Exception and is
 * also kept for getError.
 */
package com.melbero.android.sdk.exceptions;

public final class MelberoException extends Exception {
    private final int errorCode;
    private final String error;

    public MelberoException(int errorCode, String error) {
        super(error);
        this.errorCode = errorCode;
        this.error = error;
    }

    public String getError() {
        return error;
    }
}
