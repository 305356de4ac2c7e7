/*
 * Stands in for com.google.android.gms.auth.GoogleAuthException of Google Play services (sign-in), which is not served:
 * the failure that GoogleAccountCredential (google-api-client-android 1.15.0-rc) turns into a GoogleAuthIOException.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
