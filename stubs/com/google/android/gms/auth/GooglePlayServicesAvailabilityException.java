/*
 * Stands in for com.google.android.gms.auth.GooglePlayServicesAvailabilityException of Google Play services (sign-in):
 * Play services missing or out of date; GoogleAccountCredential wraps it in GooglePlayServicesAvailabilityIOException.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {

    private final int connectionStatusCode;

    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
        super(message, intent);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
