/*
 * Holds one state entry's name, code and country as plain text, filled through setters; each field
 * stays null until its setter is called.
 */
package com.zensarel.data;

/**
 * One state of the WLM state list.
 */
public class SelectStateModel {

    private String state;
    private String stateCode;
    private String country;

    public void setState(String state) {
        this.state = state;
    }

    public String getStateCode() {
        return stateCode;
    }

    public void setStateCode(String stateCode) {
        this.stateCode = stateCode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}
