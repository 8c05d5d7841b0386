// Stand-in for Google Play services' GoogleSignInApi: signing in is choosing one of the device's
// Google accounts in Android's account chooser. Not the real library.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleSignInApi {

    private static final String ACCOUNT_TYPE = "com.google";

    private Context context;

    public Intent getSignInIntent(GoogleApiClient client) {
        context = client.getContext().getApplicationContext();
        return AccountManager.newChooseAccountIntent(null, null, new String[]{ACCOUNT_TYPE}, false,
                null, null, null, null);
    }

    // The chooser answers the chosen account's name and type; none means no sign-in.
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String name = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (name == null) {
            return new GoogleSignInResult(null);
        }
        Account account = new Account(name, data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));
        // This needs getSignInIntent to have run first in this process, because that call sets
        // context; the Play services call has no such order.
        AccountManager accountManager = AccountManager.get(context);
        return new GoogleSignInResult(new GoogleSignInAccount(account,
                accountManager.getUserData(account, "given_name"),
                accountManager.getUserData(account, "family_name")));
    }
}
