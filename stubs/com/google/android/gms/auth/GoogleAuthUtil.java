/*
 * Stands in for com.google.android.gms.auth.GoogleAuthUtil of Google Play services (sign-in), which is not served. It
 * has the two members GoogleAccountCredential (google-api-client-android 1.15.0-rc) calls. No real OAuth: any Google
 * account present in the AccountManager gets a fresh token, which the Drive stand-in (DriveServer) accepts as a bearer.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (account.name.equals(accountName)) {
                return UUID.randomUUID().toString();
            }
        }
        throw new GoogleAuthException("BadUsername");
    }

    public static void invalidateToken(Context context, String token) {
        // tokens are not kept here, so there is nothing to drop
    }
}
