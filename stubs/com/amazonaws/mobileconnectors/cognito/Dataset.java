// Stand-in for the Cognito Sync SDK's Dataset. Records are kept per identity (the credentials
// provider's): the device's copy in SharedPreferences "aws_standin_device" (key
// dataset/<identity>/<name>), the cloud's in "aws_standin_service" (key sync/<identity>/<name>).
// put and remove change the device's copy; synchronize sends the changes to the cloud, takes the
// cloud's records and reports all of them. A change made over a record that changed in the cloud
// since the last synchronize is a conflict: onConflict gets it, and if it returns true the
// synchronize runs once more (resolve marks the chosen records as current). Callbacks come on the
// main thread after the work. Not the real library.
package com.amazonaws.mobileconnectors.cognito;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Dataset {

    public interface SyncCallback {

        void onSuccess(Dataset dataset, List<Record> updatedRecords);

        boolean onConflict(Dataset dataset, List<SyncConflict> conflicts);

        /**
         * onDatasetDeleted and onDatasetsMerged are never called by this stub; the SDK calls them
         * when the dataset was deleted in the cloud or other datasets were merged into the
         * identity.
         */
        boolean onDatasetDeleted(Dataset dataset, String datasetName);

        boolean onDatasetsMerged(Dataset dataset, List<String> datasetNames);

        void onFailure(DataStorageException dse);
    }

    static final String DEVICE_PREFS = "aws_standin_device";
    private static final String SERVICE_PREFS = "aws_standin_service";

    private final CognitoCachingCredentialsProvider provider;
    private final String name;
    private final SharedPreferences device;
    private final SharedPreferences service;

    Dataset(Context context, CognitoCachingCredentialsProvider provider, String name) {
        this.provider = provider;
        this.name = name;
        device = context.getSharedPreferences(DEVICE_PREFS, Context.MODE_PRIVATE);
        service = context.getSharedPreferences(SERVICE_PREFS, Context.MODE_PRIVATE);
    }

    // device copy: key -> {"value" (absent when removed), "count" (cloud version it is based on), "dirty"}
    // cloud copy: key -> {"value", "count"}
    public List<Record> getAllRecords() {
        JSONObject local = load(device, localKey(provider.getIdentityId()));
        List<Record> records = new ArrayList<>();
        for (String key : keys(local)) {
            records.add(toRecord(key, local.optJSONObject(key)));
        }
        return records;
    }

    public void put(String key, String value) {
        change(key, value);
    }

    public void remove(String key) {
        change(key, null);
    }

    private void change(String key, String value) {
        String localKey = localKey(provider.getIdentityId());
        JSONObject local = load(device, localKey);
        try {
            JSONObject record = local.optJSONObject(key);
            if (record == null) {
                record = new JSONObject().put("count", 0);
            }
            // a null value takes "value" out: the record is deleted
            local.put(key, record.put("value", value).put("dirty", true));
        } catch (JSONException e) {
            throw new DataStorageException(e.toString());
        }
        save(device, localKey, local);
    }

    // the given records become the device's current changes, based on the cloud's present versions
    public void resolve(List<Record> resolvedRecords) {
        String identity = provider.getIdentityId();
        JSONObject local = load(device, localKey(identity));
        JSONObject cloud = load(service, cloudKey(identity));
        try {
            for (Record record : resolvedRecords) {
                JSONObject remote = cloud.optJSONObject(record.getKey());
                local.put(record.getKey(), new JSONObject()
                        .put("value", record.getValue())
                        .put("count", remote == null ? 0 : remote.getLong("count"))
                        .put("dirty", true));
            }
        } catch (JSONException e) {
            throw new DataStorageException(e.toString());
        }
        save(device, localKey(identity), local);
    }

    /**
     * The work runs at once on the calling thread and the callbacks come on the main thread,
     * unlike the SDK, which synchronizes on a background thread and calls back there.
     */
    public void synchronize(SyncCallback callback) {
        synchronize(callback, true);
    }

    private void synchronize(final SyncCallback callback, final boolean firstRun) {
        String identity = provider.getIdentityId();
        JSONObject local = load(device, localKey(identity));
        JSONObject cloud = load(service, cloudKey(identity));
        try {
            final List<SyncConflict> conflicts = new ArrayList<>();
            for (String key : keys(local)) {
                JSONObject mine = local.getJSONObject(key);
                JSONObject theirs = cloud.optJSONObject(key);
                if (mine.getBoolean("dirty") && theirs != null && theirs.getLong("count") > mine.getLong("count")) {
                    conflicts.add(new SyncConflict(toRecord(key, mine)));
                }
            }
            if (!conflicts.isEmpty()) {
                if (firstRun) {
                    post(() -> {
                        if (callback.onConflict(this, conflicts)) {
                            synchronize(callback, false);
                        }
                    });
                } else {
                    post(() -> callback.onFailure(new DataStorageException("Conflicts in " + name + " were not resolved")));
                }
                return;
            }
            // send the device's changes, then take the cloud's records as they now are
            for (String key : keys(local)) {
                JSONObject mine = local.getJSONObject(key);
                if (!mine.getBoolean("dirty")) {
                    continue;
                }
                if (mine.has("value")) {
                    JSONObject theirs = cloud.optJSONObject(key);
                    long count = theirs == null ? 1 : theirs.getLong("count") + 1;
                    cloud.put(key, new JSONObject().put("value", mine.getString("value")).put("count", count));
                } else {
                    cloud.remove(key);
                }
            }
            JSONObject synced = new JSONObject();
            for (String key : keys(cloud)) {
                synced.put(key, new JSONObject(cloud.getJSONObject(key).toString()).put("dirty", false));
            }
            save(service, cloudKey(identity), cloud);
            save(device, localKey(identity), synced);
        } catch (JSONException e) {
            post(() -> callback.onFailure(new DataStorageException(e.toString())));
            return;
        }
        final List<Record> records = getAllRecords();
        post(() -> callback.onSuccess(this, records));
    }

    private String localKey(String identity) {
        return "dataset/" + identity + "/" + name;
    }

    private String cloudKey(String identity) {
        return "sync/" + identity + "/" + name;
    }

    private static Record toRecord(String key, JSONObject record) {
        return new Record(key, record.has("value") ? record.optString("value") : null);
    }

    private static List<String> keys(JSONObject object) {
        List<String> keys = new ArrayList<>();
        Iterator<String> iterator = object.keys();
        while (iterator.hasNext()) {
            keys.add(iterator.next());
        }
        return keys;
    }

    private static JSONObject load(SharedPreferences prefs, String key) {
        try {
            return new JSONObject(prefs.getString(key, "{}"));
        } catch (JSONException e) {
            throw new DataStorageException(e.toString());
        }
    }

    private static void save(SharedPreferences prefs, String key, JSONObject value) {
        prefs.edit().putString(key, value.toString()).apply();
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
