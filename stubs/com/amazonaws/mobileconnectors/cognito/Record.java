// Stand-in for the Cognito Sync SDK's Record: one key and value of a Dataset; a removed record not yet
// synchronized has no value and is deleted. Not the real library.
package com.amazonaws.mobileconnectors.cognito;

public class Record {

    private final String key;
    /**
     * Only key and value here; the SDK's Record also has a sync count and dates.
     */
    private final String value;

    Record(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public boolean isDeleted() {
        return value == null;
    }
}
