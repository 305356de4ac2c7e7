/*
 * Stands in for com.google.android.gms.auth.UserRecoverableAuthException of Google Play services (sign-in): a failure
 * the user can mend on the screen its intent starts; GoogleAccountCredential wraps it in UserRecoverableAuthIOException.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
