/*
 * Runs a Cognito Sync synchronize of the given dataset as soon as the object is constructed. The
 * outcome goes back through RefreshPage: on success it gets the dataset and the records the sync
 * updated, and on failure it gets the storage exception. A deleted remote dataset is answered with
 * true and a merge notice with false, and the callback's return value tells the sync client how to
 * continue.
 */
package com.zensarel.cognito;

import android.content.Context;

import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.SyncConflict;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;

import java.util.ArrayList;
import java.util.List;

public class DataSynchronization {
    private Context context;

    public interface RefreshPage {

        void getDataSetAndRecord(Dataset dataSet, List<Record> records);

        void failure(DataStorageException e);
    }

    private RefreshPage refreshPage;

    private Dataset dataSetSync;

    /**
     * Both arguments are used at once, so neither may be null. The constructor starts the network
     * sync, which means creating the object is enough to trigger it.
     */
    public DataSynchronization(final RefreshPage refreshPage, final Dataset dataSet) {


        this.dataSetSync = dataSet;


        this.refreshPage = refreshPage;

        dataSetSync.synchronize(new Dataset.SyncCallback() {
            @Override
            public void onSuccess(Dataset dataset, List<Record> updatedRecords) {
                // Hands on the constructor's dataSet rather than the dataset argument of the
                // callback.
                refreshPage.getDataSetAndRecord(dataSet, updatedRecords);

            }

            @Override
            public boolean onConflict(final Dataset dataset, List<SyncConflict> conflicts) {
                // The device's change wins: each conflict is resolved with the local record and the
                // sync runs again, reporting through onSuccess or onFailure.
                List<Record> resolved = new ArrayList<Record>();
                for (SyncConflict conflict : conflicts) {
                    resolved.add(conflict.resolveWithLocalRecord());
                }
                dataset.resolve(resolved);
                return true;
            }

            @Override
            public boolean onDatasetDeleted(Dataset dataset, String datasetName) {
                return true;
            }

            @Override
            public boolean onDatasetsMerged(Dataset dataset, List<String> datasetNames) {
                return false;
            }

            @Override
            public void onFailure(DataStorageException e) {
                refreshPage.failure(e);
            }
        });

    }
}
