// Stand-in for the AWS SDK's CognitoCachingCredentialsProvider (Cognito identity pool). The logins
// are cached on the device (SharedPreferences "aws_standin_logins_<identity pool>"). The identity
// comes from the logins: a user pool id token names its user (the user pool stand-in records each
// token it issues), any other provider's token (Facebook, Google) stands for itself; without logins
// the device gets an unauthenticated identity of its own. getCredentials hands out fresh session
// credentials for that identity. Not the real library.
package com.amazonaws.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.amazonaws.regions.Regions;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class CognitoCachingCredentialsProvider {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final String identityPoolId;
    private final String region;
    private final SharedPreferences logins;
    private final SharedPreferences device;
    private final SharedPreferences service;

    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
        Context app = context.getApplicationContext();
        this.identityPoolId = identityPoolId;
        this.region = region.name().toLowerCase(Locale.US).replace('_', '-');
        logins = app.getSharedPreferences("aws_standin_logins_" + identityPoolId, Context.MODE_PRIVATE);
        device = app.getSharedPreferences("aws_standin_device", Context.MODE_PRIVATE);
        service = app.getSharedPreferences("aws_standin_service", Context.MODE_PRIVATE);
    }

    public void setLogins(Map<String, String> newLogins) {
        SharedPreferences.Editor editor = logins.edit().clear();
        for (Map.Entry<String, String> login : newLogins.entrySet()) {
            editor.putString(login.getKey(), login.getValue());
        }
        editor.apply();
    }

    public Map<String, String> getLogins() {
        Map<String, String> current = new HashMap<>();
        for (Map.Entry<String, ?> login : logins.getAll().entrySet()) {
            current.put(login.getKey(), (String) login.getValue());
        }
        return current;
    }

    /**
     * The identity is computed on the device from the logins, unlike the SDK, which gets the
     * identity id from the Cognito Identity service.
     */
    public String getIdentityId() {
        TreeMap<String, String> current = new TreeMap<>(getLogins());
        String subject;
        if (current.isEmpty()) {
            subject = device.getString("unauth/" + identityPoolId, null);
            if (subject == null) {
                subject = "unauth/" + UUID.randomUUID();
                device.edit().putString("unauth/" + identityPoolId, subject).apply();
            }
        } else {
            // with several logins the first provider in name order decides
            Map.Entry<String, String> login = current.firstEntry();
            subject = login.getKey() + "|" + service.getString("idtoken/" + login.getValue(), login.getValue());
        }
        return region + ":" + UUID.nameUUIDFromBytes((identityPoolId + "|" + subject).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Each call makes new random keys without any request and with no expiry, unlike the SDK,
     * which fetches them from Cognito Identity and reuses them until they near expiry.
     */
    public AWSSessionCredentials getCredentials() {
        final String identityId = getIdentityId();
        final String accessKeyId = "ASIA" + random(80).toUpperCase(Locale.US);
        final String secretKey = random(200);
        final String sessionToken = random(400);
        Log.i("CognitoStandIn", "Credentials " + accessKeyId + " for identity " + identityId);
        return new AWSSessionCredentials() {
            @Override
            public String getAWSAccessKeyId() {
                return accessKeyId;
            }

            @Override
            public String getAWSSecretKey() {
                return secretKey;
            }

            @Override
            public String getSessionToken() {
                return sessionToken;
            }
        };
    }

    // forgets the logins and the unauthenticated identity (CognitoSyncManager.wipeData)
    public void clear() {
        logins.edit().clear().apply();
        device.edit().remove("unauth/" + identityPoolId).apply();
    }

    private static String random(int bits) {
        return new BigInteger(bits, RANDOM).toString(32);
    }
}
