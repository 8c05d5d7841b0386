/*
 * Holds one transaction history row as three text values fixed by the constructor; nothing in the
 * class changes them afterwards, and the getters return them exactly as given.
 */
package com.zensarel.data;

/**
 * One line of the transaction history.
 */
public class TransactionHistoryModel {

    private String date;
    private String time;
    private String locationName;

    public TransactionHistoryModel(String date, String time, String locationName) {
        this.date = date;
        this.time = time;
        this.locationName = locationName;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public String getLocationName() {
        return locationName;
    }
}
