// Stand-in for Google Play services' ConnectionResult: the reason a GoogleApiClient could not
// connect, because the Play services app that hosts the real client is not here.
package com.google.android.gms.common;

/**
 * Why a {@link com.google.android.gms.common.api.GoogleApiClient} failed to connect.
 */
public class ConnectionResult {

    private final int errorCode;
    private final String errorMessage;

    public ConnectionResult(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + errorCode + ", message=" + errorMessage + "}";
    }
}
