/*
 * Fixed string keys and values for passing data between screens through Intent extras. Each
 * constant's text equals its name, and getKey returns that text. The first group names extras; the
 * second names the purposes a screen can be opened for. Sender and receiver must use the same
 * constant, since extras are matched by exact text.
 */
package com.zensarel.utility;

/**
 * Keys of Intent extras and the values of the COMING_FOR / COMING_FROM extras. Some texts are also
 * saved: plan_type in the Cognito records holds the PASS_PLAN, CLUB_PLAN, CLUB_PLAN_ZERO or
 * ADD_FUNDS text, so a text must not change once records exist. Every text is distinct.
 */
public enum IntentKeys {

    // Extras
    COMING_FOR("COMING_FOR"),
    COMING_FROM("COMING_FROM"),
    PLAN_DETAIL("PLAN_DETAIL"),
    PLAN_EXPIRY("PLAN_EXPIRY"),
    CARD_DETAIL("CARD_DETAIL"),
    CC_CARD_NUM("CC_CARD_NUM"),
    CAR_WASH_DETAIL("CAR_WASH_DETAIL"),
    LOCATION_ID("LOCATION_ID"),
    BARCODE("BARCODE"),
    SELECTED("SELECTED"),
    SELECTED_STATE_AND_COUNTRY("SELECTED_STATE_AND_COUNTRY"),
    RECIPIENT_NAME("RECIPIENT_NAME"),
    RECIPIENT_PHONE("RECIPIENT_PHONE"),
    RECIPIENT_EMAIL("RECIPIENT_EMAIL"),
    RECIPIENT_MESSAGE("RECIPIENT_MESSAGE"),
    RECIPIENT_SELECTED("RECIPIENT_SELECTED"),

    // What a screen was opened for
    LOGIN("LOGIN"),
    SIMPLE_REGISTRATION("SIMPLE_REGISTRATION"),
    SOCIAL_REGISTRATION("SOCIAL_REGISTRATION"),
    EXISTING_CUSTOMER("EXISTING_CUSTOMER"),
    CLUB_PLAN("CLUB_PLAN"),
    CLUB_PLAN_ZERO("CLUB_PLAN_ZERO"),
    PASS_PLAN("PASS_PLAN"),
    UPGRADE_CLUB_PLAN("UPGRADE_CLUB_PLAN"),
    CHANGE_MY_PASS_PLAN("CHANGE_MY_PASS_PLAN"),
    SWITCH_PLAN("SWITCH_PLAN"),
    GIFT("GIFT"),
    EDIT_RECIPIENT_DETAIL("EDIT_RECIPIENT_DETAIL"),
    ADD_FUNDS("ADD_FUNDS"),
    ADD_VACUUM_TIME("ADD_VACUUM_TIME"),
    CC_UPDATE("CC_UPDATE"),
    COUNTRY_LIST("COUNTRY_LIST"),
    STATE_LIST("STATE_LIST");

    /**
     * Set once by the constructor and never changed.
     */
    private String text;

    IntentKeys(String text) {
        this.text = text;
    }

    /**
     * Returns the stored text; for every constant it equals name().
     */
    public String getKey() {
        return this.text;
    }
}
