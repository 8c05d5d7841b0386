// Stand-in for the Cognito Sync SDK's CognitoSyncManager: opens the datasets of the credentials
// provider's identity (see Dataset) and wipes what the device holds. Not the real library.
package com.amazonaws.mobileconnectors.cognito;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;

public class CognitoSyncManager {

    private final Context context;
    private final CognitoCachingCredentialsProvider provider;

    /**
     * The region argument is ignored in this stub; the SDK's manager uses it to reach the Cognito
     * Sync service.
     */
    public CognitoSyncManager(Context context, Regions region, CognitoCachingCredentialsProvider provider) {
        this.context = context.getApplicationContext();
        this.provider = provider;
    }

    public Dataset openOrCreateDataset(String datasetName) {
        return new Dataset(context, provider, datasetName);
    }

    // drops the device's copies of all datasets and the cached logins; the cloud keeps the records,
    // and the next synchronize of the same user brings them back
    public void wipeData() {
        SharedPreferences device = context.getSharedPreferences(Dataset.DEVICE_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = device.edit();
        for (String key : device.getAll().keySet()) {
            if (key.startsWith("dataset/")) {
                editor.remove(key);
            }
        }
        editor.apply();
        provider.clear();
    }
}
