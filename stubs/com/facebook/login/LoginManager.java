// Stand-in for the Facebook Android SDK's LoginManager: logging in signs in the device's Facebook
// account (AccountManager account of type com.facebook.auth.login, first_name and last_name in its
// user data) and asks AccountManager for its token of that same type. The registered callback hears
// the outcome on the main thread: success with the token, a cancel when there is no such account or
// the user declines, an error when the account gives no token. Not the real library.
package com.facebook.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class LoginManager {

    private static final String ACCOUNT_TYPE = "com.facebook.auth.login";

    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        // The callback manager is ignored and only the last callback is kept; the Facebook SDK
        // registers the callback with the manager and routes the login result through its
        // onActivityResult.
        this.callback = callback;
    }

    public void logOut() {
        // Only the token is cleared here; the Facebook SDK's logOut also clears the current
        // Profile.
        AccessToken.setCurrentAccessToken(null);
    }

    // The device account grants what it grants: the permissions are not asked for one by one.
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final AccountManager accountManager = AccountManager.get(activity);
        Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
        if (accounts.length == 0) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onCancel();
                    }
                }
            });
            return;
        }
        final Account account = accounts[0];
        // With the activity, AccountManager shows the account's own sign-in screen when it needs one;
        // a null handler answers on the main thread.
        accountManager.getAuthToken(account, ACCOUNT_TYPE, null, activity, new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                if (callback == null) {
                    return;
                }
                AccessToken accessToken;
                try {
                    String token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                    if (token == null) {
                        callback.onCancel();
                        return;
                    }
                    accessToken = new AccessToken(token, profile(accountManager, account));
                } catch (OperationCanceledException e) {
                    callback.onCancel();
                    return;
                } catch (AuthenticatorException e) {
                    callback.onError(new FacebookAuthorizationException(e.toString()));
                    return;
                } catch (IOException e) {
                    callback.onError(new FacebookException(e.toString()));
                    return;
                }
                AccessToken.setCurrentAccessToken(accessToken);
                callback.onSuccess(new LoginResult(accessToken));
            }
        }, null);
    }

    // What the me-request answers for the account: its name is both the id and the email.
    private static JSONObject profile(AccountManager accountManager, Account account) {
        String firstName = accountManager.getUserData(account, "first_name");
        String lastName = accountManager.getUserData(account, "last_name");
        Map<String, String> profile = new HashMap<>();
        profile.put("id", account.name);
        profile.put("email", account.name);
        profile.put("first_name", firstName);
        profile.put("last_name", lastName);
        profile.put("name", firstName + " " + lastName);
        return new JSONObject(profile);
    }
}
