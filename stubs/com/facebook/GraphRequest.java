// Stand-in for the Facebook Android SDK's GraphRequest: only the me-request, answered from the
// device's Facebook account behind the token (see LoginManager), on the main thread. Not the real
// library.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class GraphRequest {

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    // Answers the asked "fields" the account has; without fields, id and name.
    public void executeAsync() {
        Map<String, Object> fields = new HashMap<>();
        for (String field : parameters.getString("fields", "id,name").split(",")) {
            field = field.trim();
            if (accessToken.profile.has(field)) {
                fields.put(field, accessToken.profile.opt(field));
            }
        }
        final JSONObject answer = new JSONObject(fields);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The response here is empty and never carries an error, unlike the Facebook SDK's
                // GraphResponse.
                callback.onCompleted(answer, new GraphResponse());
            }
        });
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
