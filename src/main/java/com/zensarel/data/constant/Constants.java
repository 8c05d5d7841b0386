/*
 * Holds the shared compile-time constants. They include URI path segments, text markers for expiry
 * and plan status, validation regular expressions, sale and plan type names, key names, and
 * integer request and result codes. Because they are static final strings and ints, the compiler
 * copies their values into the callers, so changing a value means rebuilding those callers.
 */
package com.zensarel.data.constant;

public class Constants {

    /**
     * Each path segment starts with a slash and has no trailing slash, so segments join by plain
     * concatenation. For example, CANONICAL_BASE_URI + CANONICAL_SALE_URI gives "/dev/sale".
     */
    public static final String CANONICAL_BASE_URI = "/dev";
    public static final String CANONICAL_CUSTOMER_BASE_URI = "/customer";
    public static final String CANONICAL_WALLET_URI = "/balance";
    public static final String CANONICAL_WALLET_BALANCE_URI = "/prepaid";
    public static final String CANONICAL_PASS_PLAN_URI = "/passplan";
    public static final String CANONICAL_CLUB_PLAN_URI = "/clubplan";
    public static final String CANONICAL_ITEM_URI = "/items";
    public static final String CANONICAL_SALE_URI = "/sale";
    public static final String CANONICAL_CREDIT_CARD_URI = "/creditcard";
    public static final String CANONICAL_CLUB_PLAN_LOOKUP = "/new-clubplan-lookup";
    public static final String CANONICAL_PASS_PLAN_LOOKUP = "/new-passplan-lookup";
    public static final String CANONICAL_COMMAND = "/command";

    public static final String BLANK_STRING = "";
    /**
     * This is the four-letter text "null", not a null reference, so compare it with equals.
     */
    public static final String NULL_STRING = "null";
    public static final String SINGLE_BLANK_SPACE = " ";
    public static final String NEXT_LINE = "\n";


    public static final String EXP_DATE_GREATER_THAN_CURR = "EXP_DATE_GREATER_THAN_CURR";
    public static final String SIMPLE = "SIMPLE";
    public static final String EXPIRY_DATE_IS_PASSED = "EXPIRY_DATE_IS_PASSED";
    public static final String EXPIRY_DATE_IS_EQUAL = "EXPIRY_DATE_IS_EQUAL";
    public static final String EXPIRY_DATE_IS_VALID = "EXPIRY_DATE_IS_VALID";
    public static final String CREATION_TYPE_PERMANENT = "CREATION_TYPE_PERMANENT";

    public static final String PLAN_STATUS_ACTIVE = "PLAN_STATUS_ACTIVE";
    public static final String PLAN_STATUS_DE_ACTIVATED = "PLAN_STATUS_DE_ACTIVATED";


    /**
     * This has no ^ or $ anchors. String.matches requires the whole input to be digits, while
     * Matcher.find accepts any run of digits inside the input, such as "ab12".
     */
    public static final String REGEX_ONLY_NUMBERS = "[0-9]+";

    /**
     * Accepts exactly five or six digits. "12345" and "123456" match, while "1234" and
     * "12345-6789" do not.
     */
    public static final String REGEX_US_ZIP_CODE = "^[0-9]{5,6}$";

    /**
     * The input must start with digits followed by letters, or letters followed by digits, and
     * then contain only letters and digits. "K1A0B1" matches as K, then 1, then "A0B1". "K1A 0B1"
     * fails on the space, and "123456" fails because it has no letter.
     */
    public static final String REGEX_CANADA_ZIP_CODE = "^([0-9]+[a-zA-Z]+|[a-zA-Z]+[0-9]+)[0-9a-zA-Z]*$";

    public static final String GOOGLE = "GOOGLE";
    public static final String FACEBOOK = "FACEBOOK";

    public static final String DB_SALE_TYPE_PLAN = "plan";
    public static final String DB_SALE_TYPE_VACUUM = "vacuum";
    public static final String DB_SALE_TYPE_WALLET = "wallet";

    public static final String API_WLM_CLUB_PLAN = "clubplans";
    public static final String API_WLM_PASS_PLAN = "passplans";
    public static final String API_WLM_WASH_PLAN = "washplans";
    public static final String API_WLM_ADD_VACUUM = "vaccum";
    public static final String API_WLM_GIFT_PLAN = "gifts";
    public static final String API_WLM_ADD_FUNDS = "wallet";

    /**
     * This is text with two decimals, not a number, so compare it as a string.
     */
    public static final String WALLET_ZERO = "0.00";


    public static final String KEY_CLIENT_ID = "ClientId";
    public static final String KEY_PACKAGE_NAME = "AppPackageName";
    public static final String KEY_GRANT_TYPE = "grant_type";
    public static final String TAG = "DRB";
    public static final String CONTENT_TYPE = "application/json";


    /**
     * Request and result codes used when starting other screens for a result
     */

    public static final int REQ_CODE_SCAN_BAR_CODE = 101;
    public static final int RES_CODE_SCAN_BAR_CODE = 100;
    public static final int RES_CODE_SELECTED = 110;

    /**
     * Some request codes share a value: 101 is used for barcode scan, card edit and country
     * selection. A result handler therefore cannot tell these requests apart by code alone.
     */
    public static final int REQ_CODE_FOR_EDIT_CARD = 101;
    public static final int RES_CODE_FOR_EDIT_CARD = 102;

    public static final int REQ_CODE_FOR_EDIT_PLAN = 111;
    public static final int RES_CODE_FOR_EDIT_PLAN = 112;

    public static final int REQ_CODE_FOR_EDIT_RECIPIENT = 121;
    public static final int RES_CODE_FOR_EDIT_RECIPIENT = 122;


    public static final int REQ_CODE_FOR_EDIT_MY_INFO = 131;
    public static final int RES_CODE_FOR_UPDATE_MY_INFO = 132;

    public static final int REQ_CODE_VERIFICATION = 21;

    public static final int REQ_CODE_SELECT_COUNTRY = 101;
    public static final int REQ_CODE_SELECT_STATE = 102;
}
