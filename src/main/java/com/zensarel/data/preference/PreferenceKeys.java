/*
 * Maps each constant to the text that serves as its stored key. getKey and toString both return
 * that text, never the constant name.
 */
package com.zensarel.data.preference;

public enum PreferenceKeys {


    DUMMY("DUMMY"),

    // Common
    WELCOME_MESSAGE("WELCOME_MESSAGE"),
    ABOUT_US("ABOUT_US"),
    /**
     * The text in parentheses is the key, not the constant name, so CAR_WASH_NAME reads and writes
     * under "ORG_CODE". Renaming a constant keeps the same key. Editing its text means values
     * saved under the old text are no longer reached through this constant.
     */
    CAR_WASH_NAME("ORG_CODE"),
    DESC_OF_SERVICES("EMAIL"),
    MONTHLY_PASS_PLANS("NOTES"),
    CLUB_PLANS("GENERATE_BUILD"),
    GIFTS("FILTER_AMENITIES_LIST"),
    CALLED_API_ON_SPLASH("CALLED_API_ON_SPLASH"),
    YES("YES"),
    NO("NO"),
    VACUUM_TIMES("VACUUM_TIMES"),
    TERMS_AND_CONDITION("TERMS_AND_CONDITION"),
    LATITUDE("LATITUDE"),
    LONGITUDE("LONGITUDE"),
    PASSWORD("PASSWORD"),
    USERNAME("USERNAME"),
    REMEMBER_ME("REMEMBER_ME"),

    // Customer Centric
    CODE("Code"),
    /**
     * CUSTOMER_ID uses the key "Id". CUSTOMER_ID_KEY further down uses "CUSTOMER_ID". They are two
     * separate keys.
     */
    CUSTOMER_ID("Id"),
    FIRST_NAME("FirstName"),
    MI("MI"),
    PRIMARY_PHONE("PrimaryPhone"),
    EMAIL("Email"),
    LAST_NAME("LastName"),
    SEARCH_NAME("SearchName"),
    ADDRESS1("Address1"),
    ADDRESS2("Address2"),
    COUNTRY("Country"),
    STATE("State"),
    CITY("City"),
    ZIP_EXT("Zip"),
    ALLOW_PASS_PLAN_CANCEL("AllowPassPlanCancellation"),
    ALLOW_PASS_PLAN("AllowPassPlan"),
    ENABLE_VACCUM_TIME("EnableVacuumTime"),
    PASS_PLAN_TERM("PassPlanTerms"),
    PRIVACY_POLICY_URL("PrivacyPolicyURL"),

    // Sales List
    SALES_ID("SALES_ID"),
    PlanName("PlanName"),
    PlAN_DESCRIPTION("PlAN_DESCRIPTION"),
    PlanTypeName("PlanTypeName"),
    PlanStatus("PlanStatus"),
    NextRechargeDate("NextRechargeDate"),
    CreditCardAccount("CreditCardAccount"),
    CreditBalance("CreditBalance"),
    PLAN_TYPE("PLAN_TYPE"),
    WashCredits("WashCredits"),
    PlanExp("PlanExp"),


    // Wallet

    WALLET_CODE("WALLET_CODE"),
    WALLET_PREV_BALANCE("WALLET_PREV_BALANCE"),
    WALLET_AMT_CHANGED("WALLET_AMT_CHANGED"),
    WALLET_CURR_BALANCE("WALLET_CURR_BALANCE"),
    WALLET_BONUS_ADDED("WALLET_BONUS_ADDED"),
    WALLET_FUND_ADDED("WALLET_FUND_ADDED"),

    // Vacuum Recharge
    VACUUM_CODE("VACUUM_CODE"),

    // Card Key
    CC_CARD_NUM("CC_CARD_NUM"),
    CC_CARD_EXP_MONTH("CC_CARD_EXP_MONTH"),
    CC_CARD_EXP_YEAR("CC_CARD_EXP_YEAR"),
    CC_CARD_ZIP("CC_CARD_ZIP"),
    CC_CVV("CC_CVV"),
    CC_FAILED("CC_FAILED"),


    CAM_ID("CAM_ID"),

    DO_NOT_MAIL("DoNotMail"),

    RESULT_LIST("RESULT_LIST"),

    //SecurityKeys

    ACCESS_KEY("ACCESS_KEY"),
    /**
     * SESSION_TOKEN uses the key "SECRET_TOKEN", which is separate from SECRET_KEY's key
     * "SECRET_KEY".
     */
    SESSION_TOKEN("SECRET_TOKEN"),
    SECRET_KEY("SECRET_KEY"),
    ACCESS_TOKEN("ACCESS_TOKEN"),

    // LoginKeys
    TOKEN_TYPE("TOKEN_TYPE"),
    FACEBOOK("FACEBOOK"),
    GOOGLE("GOOGLE"),
    CUSTOMER_CODE_KEY("CUSTOMER_CODE"),
    CUSTOMER_ID_KEY("CUSTOMER_ID"),
    CUSTOMER_ACCOUNT_TYPE("CUSTOMER_ACCOUNT_TYPE"),
    CUSTOMER_LAST_NAME("CUSTOMER_LAST_NAME"),
    CUSTOMER_CREATION_TYPE("CUSTOMER_CREATION_TYPE"),
    WLMA_ACCESS_TOKEN("WLMA_ACCESS_TOKEN");

    /**
     * Set once, in the constructor, and not changed after that.
     */
    private String text;

    PreferenceKeys(String text) {
        this.text = text;
    }

    public String getKey() {
        return this.text;
    }

    /**
     * Because toString is overridden, concatenation and logging show the key text instead of the
     * constant name. Use name() to get the constant name.
     */
    @Override
    public String toString() {
        return this.text;
    }

}
