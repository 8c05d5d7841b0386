/*
 * Immutable value of one location, with every value kept as a string exactly as given, coordinates
 * and distance included. It can travel between components as a Parcelable. writeToParcel writes
 * the twelve fields in constructor order, and the Parcel constructor reads them back in that same
 * order through the main constructor.
 */
package com.zensarel.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A car wash location of the WLM list, with today's hours. Handed to the details sheet in a Bundle.
 */
public class CarWashLocation implements Parcelable {

    private String locationId;
    private String address1;
    private String address2;
    private String city;
    private String state;
    /**
     * Kept as text; callers that need numbers parse them.
     */
    private String latitude;
    private String longitude;
    private String distance;
    private String contact;
    private String startTime;
    private String endTime;
    private String day;

    public CarWashLocation(String locationId, String address1, String address2, String city, String state,
                           String latitude, String longitude, String distance, String contact,
                           String startTime, String endTime, String day) {
        this.locationId = locationId;
        this.address1 = address1;
        this.address2 = address2;
        this.city = city;
        this.state = state;
        this.latitude = latitude;
        this.longitude = longitude;
        this.distance = distance;
        this.contact = contact;
        this.startTime = startTime;
        this.endTime = endTime;
        this.day = day;
    }

    protected CarWashLocation(Parcel in) {
        // Java evaluates arguments left to right, so the twelve readString calls fill the
        // parameters in the order writeToParcel wrote them.
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readString());
    }

    /**
     * Used by Parcel and Bundle to rebuild locations; newArray only allocates an empty array of
     * the given size.
     */
    public static final Creator<CarWashLocation> CREATOR = new Creator<CarWashLocation>() {
        @Override
        public CarWashLocation createFromParcel(Parcel in) {
            return new CarWashLocation(in);
        }

        @Override
        public CarWashLocation[] newArray(int size) {
            return new CarWashLocation[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero, because the parcel holds only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is the contract with the Parcel constructor. A new field goes at the
        // same position in both places, or every later field is read into the wrong slot.
        dest.writeString(locationId);
        dest.writeString(address1);
        dest.writeString(address2);
        dest.writeString(city);
        dest.writeString(state);
        dest.writeString(latitude);
        dest.writeString(longitude);
        dest.writeString(distance);
        dest.writeString(contact);
        dest.writeString(startTime);
        dest.writeString(endTime);
        dest.writeString(day);
    }

    public String getLocationId() {
        return locationId;
    }

    public String getAddress1() {
        return address1;
    }

    public String getAddress2() {
        return address2;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getDistance() {
        return distance;
    }

    public String getContact() {
        return contact;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }
}
