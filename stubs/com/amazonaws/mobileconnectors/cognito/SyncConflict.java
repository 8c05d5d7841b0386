// Stand-in for the Cognito Sync SDK's SyncConflict: a local change made over a record that changed in
// the cloud since the last synchronize. Not the real library.
package com.amazonaws.mobileconnectors.cognito;

public class SyncConflict {

    /**
     * No remote record is kept, unlike the SDK's SyncConflict, which also offers getRemoteRecord.
     */
    private final Record localRecord;

    SyncConflict(Record localRecord) {
        this.localRecord = localRecord;
    }

    public Record getLocalRecord() {
        return localRecord;
    }

    // the local value, to be handed to Dataset.resolve (which bases it on the cloud's present version)
    public Record resolveWithLocalRecord() {
        return localRecord;
    }
}
