// Stand-in for the Facebook Android SDK's AccessToken: the token of the device's Facebook account
// (see LoginManager). Not the real library.
package com.facebook;

import org.json.JSONObject;

public final class AccessToken {

    private static AccessToken currentAccessToken;

    private final String token;
    // the me-request's answer for this token's account
    final JSONObject profile;

    public AccessToken(String token, JSONObject profile) {
        this.token = token;
        this.profile = profile;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken oldAccessToken = currentAccessToken;
        // The token is kept only in memory here, so it is gone after a restart; the Facebook SDK
        // saves the current token on the device.
        currentAccessToken = accessToken;
        AccessTokenTracker.notifyTrackers(oldAccessToken, accessToken);
    }

    public String getToken() {
        return token;
    }
}
