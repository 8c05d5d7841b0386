/*
 * Lists the Cognito Sync dataset names. Each constant holds an identical string, and getKey
 * returns it. Callers such as MyPlanFragment open a dataset by that text.
 */
package com.zensarel.data.preference;

/**
 * Names of the Cognito Sync datasets. The text is the dataset name on the server, so changing it
 * loses the records saved under the old name.
 */
public enum DRBDataSet {

    // The customer's keys (Code, Id, LastName, ...), copied into DRBPreference at sign-in
    CUSTOMER("CUSTOMER"),
    // The club or pass plan bought, one JSON record (JsonToSalesBean keys)
    CUSTOMER_PLAN("CUSTOMER_PLAN"),
    // The wallet prepaid code and balance
    WALLET("WALLET"),
    // The vacuum time prepaid codes
    VACUUM("VACUUM");

    private String text;

    DRBDataSet(String text) {
        this.text = text;
    }

    public String getKey() {
        return this.text;
    }
}
