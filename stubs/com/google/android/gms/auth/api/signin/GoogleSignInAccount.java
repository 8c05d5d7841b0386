// Stand-in for Google Play services' GoogleSignInAccount: a Google account on the device. Its name
// is both the id and the email; the names come from its user data. Device accounts carry no photo.
// Not the real library.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.net.Uri;

public class GoogleSignInAccount {

    private final Account account;
    private final String givenName;
    private final String familyName;

    GoogleSignInAccount(Account account, String givenName, String familyName) {
        this.account = account;
        this.givenName = givenName;
        this.familyName = familyName;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public String getEmail() {
        return account.name;
    }

    public String getId() {
        return account.name;
    }

    public Uri getPhotoUrl() {
        return null;
    }

    public Account getAccount() {
        return account;
    }
}
