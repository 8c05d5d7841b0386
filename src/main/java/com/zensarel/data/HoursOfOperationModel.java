/*
 * Immutable record of one weekday's opening and closing times, stored as the given strings with no
 * parsing or check of their format.
 */
package com.zensarel.data;

/**
 * The opening hours of a location on one day of the week (HH:mm, equal times mean closed).
 */
public class HoursOfOperationModel {

    private String day;
    private String startTime;
    private String endTime;

    public HoursOfOperationModel(String day, String startTime, String endTime) {
        this.day = day;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public String getDay() {
        return day;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }
}
