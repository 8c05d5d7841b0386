/*
 * Static holder for the identity credentials and the sync client built on them, both fixed to the
 * US_EAST_1 region; each init replaces both.
 */
package com.zensarel.cognito;

import android.content.Context;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.regions.Regions;
import com.zensarel.R;

import java.util.Map;

/**
 * Holds the Cognito identity credentials provider and the Cognito Sync client of the identity pool
 * named in the string resources. init is called at app start (DRBApplication) and again after a
 * sign-in.
 */
public class CognitoSyncClientManager {

    /**
     * Null until init; calling addLogins before that throws NullPointerException.
     */
    public static CognitoCachingCredentialsProvider credentialsProvider;
    private static CognitoSyncManager syncClient;

    public static void init(Context context) {
        credentialsProvider = new CognitoCachingCredentialsProvider(context,
                context.getString(R.string.aws_federated_identity_id), Regions.US_EAST_1);
        syncClient = new CognitoSyncManager(context, Regions.US_EAST_1, credentialsProvider);
    }

    public static CognitoSyncManager getInstance() {
        return syncClient;
    }

    /**
     * Adds a login (provider name and token) to the ones the credentials provider already has.
     */
    public static void addLogins(String providerName, String token) {
        // The existing map is extended and set back, so earlier logins stay and a second token for
        // the same provider name replaces the first.
        Map<String, String> logins = credentialsProvider.getLogins();
        logins.put(providerName, token);
        credentialsProvider.setLogins(logins);
    }
}
