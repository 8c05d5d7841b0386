// Stand-in for Google Play services' GoogleAuthUtil: the token is the one AccountManager gives for
// the device's Google account (account type com.google) with the scope as token type.
// Not the real library.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    // Blocks: call it off the main thread.
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, AuthenticatorException, OperationCanceledException {
        // Failures surface as AccountManager's exceptions here; the Play services method throws
        // GoogleAuthException or UserRecoverableAuthException instead.
        String token = AccountManager.get(context).blockingGetAuthToken(new Account(accountName, "com.google"), scope, true);
        if (token == null) {
            throw new AuthenticatorException("no token for " + accountName);
        }
        return token;
    }
}
