/*
 * Stateless static helpers used across the screens: reading Retrofit responses and turning
 * failures into dialogs, keyboard and link setup, barcode and code text conversions, email checks,
 * UTC date and clock-time handling, and display formatting of amounts, card numbers and phone
 * numbers. A failure body flows from getResponseObject, which may also reset the stored sale, into
 * responseNotSuccessful, which chooses between the server's message and the generic network error.
 * The date and time helpers create a new SimpleDateFormat on every call.
 */
package com.zensarel.utility;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.zensarel.data.constant.Constants;
import com.zensarel.data.preference.DRBPreference;
import com.zensarel.data.preference.PreferenceKeys;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.Request;
import okhttp3.ResponseBody;
import retrofit2.Response;

public class HelperMethods {

    // The prefix that marks a code in a barcode: "$C1001" holds the customer code "C1001"
    private static final String BAR_CODE_PREFIX = "$";
    // Dates from the backend, always UTC: "2025-08-14T00:00:00Z"
    private static final String UTC_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final String SHOWN_DATE_FORMAT = "MM/dd/yyyy";

    // ---------------------------------------------------------------- network responses

    /**
     * The body text of a successful response, "" when it cannot be read.
     */
    public static String responseYesSuccessful(Response<ResponseBody> response) {
        try {
            // string() reads and closes the body, so it yields text only on the first call; a null
            // body throws NullPointerException and ends in "".
            return response.body().string();
        } catch (IOException | NullPointerException e) {
            Log.e("DRB", "response body not read: " + e.toString());
            return "";
        }
    }

    /**
     * The error body text of a failed response, "" when it cannot be read. An error body can be
     * read only once.
     */
    public static String responseNoSuccessfulMessage(Response<ResponseBody> response) {
        try {
            return response.errorBody().string();
        } catch (IOException | NullPointerException e) {
            Log.e("DRB", "error body not read: " + e.toString());
            return "";
        }
    }

    /**
     * The error body as JSON ({"message": ...}); an empty object when it is not JSON. A failed
     * settle (POST .../sale) also updates the stored sale: a sale the server no longer knows (404)
     * or that was superseded (409) is forgotten, so the next confirm opens a new one; a declined
     * card (402) sets CC_FAILED, so the card screen clears the number.
     */
    public static JSONObject getResponseObject(Response<ResponseBody> response, Context context) {
        Request request = response.raw().request();
        // Only a POST whose path ends with the sale URI touches stored state; every other failure
        // only has its body parsed.
        if (request.method().equals("POST") && request.url().encodedPath().endsWith(Constants.CANONICAL_SALE_URI)) {
            DRBPreference preference = DRBPreference.getInstance(context);
            // Clears the sale id together with every stored wallet figure, so nothing of the
            // dropped sale is left to show.
            if (response.code() == 404 || response.code() == 409) {
                preference.removeValue(PreferenceKeys.SALES_ID);
                preference.removeValue(PreferenceKeys.WALLET_CODE);
                preference.removeValue(PreferenceKeys.WALLET_PREV_BALANCE);
                preference.removeValue(PreferenceKeys.WALLET_AMT_CHANGED);
                preference.removeValue(PreferenceKeys.WALLET_CURR_BALANCE);
                preference.removeValue(PreferenceKeys.WALLET_BONUS_ADDED);
                preference.removeValue(PreferenceKeys.WALLET_FUND_ADDED);
            } else if (response.code() == 402) {
                // Stored as the string "true".
                preference.addValue(PreferenceKeys.CC_FAILED, "true");
            }
        }
        // Read after the stored-sale updates; the error body can be read only once, so callers
        // must not read it before calling this.
        String text = responseNoSuccessfulMessage(response);
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            Log.e("DRB", "error body is not JSON: " + text);
            // An empty object makes optString("message") return "", which leads to the generic
            // network error dialog.
            return new JSONObject();
        }
    }

    /**
     * Shows the server's message of a failed response.
     */
    public static void responseNotSuccessful(Response<ResponseBody> response, Context context) {
        // The error body is consumed here and cannot be read again afterwards.
        responseNotSuccessful(response.code(), getResponseObject(response, context), context);
    }

    /**
     * Shows the "message" of an error body already read; without one, the network error.
     */
    public static void responseNotSuccessful(int code, JSONObject errorBody, Context context) {
        // optString gives "" when there is no "message" key, the case that shows the generic
        // RETROFIT_FAILURE text.
        String message = errorBody.optString("message");
        Log.e("DRB", "HTTP " + code + ": " + message);
        if (message.equals("")) {
            DialogConstant.showErrorMessageHTTP(context, HTTPKeys.RETROFIT_FAILURE);
        } else {
            DialogConstant.showMessageFromServer(context, message);
        }
    }

    // ---------------------------------------------------------------- screen, keyboard, links

    public static int calculateHeightOfScreen(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Raw pixels of the default display, not density-independent units.
        return metrics.heightPixels;
    }

    public static void closeKeyBoard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            // Without a focused view, the decor view still supplies a window token for the input
            // manager.
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Turns each links[i] found in the TextView's text into a link handled by clickableSpan[i].
     */
    public static void makeLinks(TextView textView, String[] links, ClickableSpan[] clickableSpan) {
        // Each links[i] must occur in the text, and clickableSpan must have at least links.length
        // entries; only the first occurrence of each link is marked.
        SpannableString spannableString = new SpannableString(textView.getText());
        for (int i = 0; i < links.length; i++) {
            int startIndexOfLink = textView.getText().toString().indexOf(links[i]);
            spannableString.setSpan(clickableSpan[i], startIndexOfLink, startIndexOfLink + links[i].length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Without LinkMovementMethod, taps never reach the ClickableSpans.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(spannableString, TextView.BufferType.SPANNABLE);
    }

    // ---------------------------------------------------------------- barcodes and codes

    /**
     * A scanned barcode ("$C1001") to the customer code the API knows ("C1001").
     */
    public static String changeToApiBarCode(String barCode) {
        // Only one leading "$" is removed, and a code without it comes back unchanged: "C1001"
        // stays "C1001".
        return barCode.startsWith(BAR_CODE_PREFIX) ? barCode.substring(BAR_CODE_PREFIX.length()) : barCode;
    }

    /**
     * A customer code ("C1001") to the barcode shown for scanning ("$C1001").
     */
    public static String changeToShowingBarCode(String customerCode) {
        return BAR_CODE_PREFIX + customerCode;
    }

    /**
     * A wallet or vacuum prepaid code ("W00001002") to the barcode shown for scanning
     * ("$W00001002").
     */
    public static String showingVacuumWalletBarCode(String prepaidCode) {
        return BAR_CODE_PREFIX + prepaidCode;
    }

    /**
     * Makes a code safe as a URL path segment; callers encode the result once more, and the
     * backend decodes until the text stops changing.
     */
    public static String encodeCustomerCode(String customerCode) throws UnsupportedEncodingException {
        // URLEncoder form encoding: "C 10/1" becomes "C+10%2F1", and a second encoding by the
        // caller turns that into "C%2B10%252F1".
        return URLEncoder.encode(customerCode, "UTF-8");
    }

    public static String encodeLastName(String lastName) throws UnsupportedEncodingException {
        // Same encoding as for customer codes: "O'Neil" becomes "O%27Neil".
        return URLEncoder.encode(lastName, "UTF-8");
    }

    // ---------------------------------------------------------------- email checks

    /**
     * True when the address is NOT acceptable: it starts with "." or holds one of the dot
     * sequences the general pattern lets through.
     */
    public static boolean checkEmailManually(String email) {
        return email.startsWith(".") || email.contains(".-_") || email.contains("_-.") || email.contains("_.-")
                || email.contains("@.") || email.contains("..") || email.contains(".@.");
    }

    /**
     * True when the address has the form of an email address.
     */
    public static boolean isEmailValid(String email) {
        // Uses only the platform's general email pattern; the dot sequences of checkEmailManually
        // are tested separately.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    // ---------------------------------------------------------------- dates and times

    /**
     * Compares the calendar day of a UTC expiry date with today: EXPIRY_DATE_IS_PASSED,
     * EXPIRY_DATE_IS_EQUAL or EXPIRY_DATE_IS_VALID; "" when the date cannot be read.
     */
    public static String compareUTCDateFromCurrent(String utcDate) {
        Date expiry = parseUtcDate(utcDate);
        if (expiry == null) {
            return "";
        }
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
        // Today is formatted before the zone is switched, so it is the device's local day, while
        // the expiry below is formatted as its UTC day.
        String today = dayFormat.format(new Date());
        dayFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Both strings are fixed-width yyyyMMdd, so comparing them as text orders them as days: an
        // expiry one day before today compares below zero and gives PASSED.
        int compared = dayFormat.format(expiry).compareTo(today);
        if (compared < 0) {
            return Constants.EXPIRY_DATE_IS_PASSED;
        } else if (compared == 0) {
            return Constants.EXPIRY_DATE_IS_EQUAL;
        }
        return Constants.EXPIRY_DATE_IS_VALID;
    }

    /**
     * A UTC date ("2025-08-14T00:00:00Z") as shown to the customer ("08/14/2025"); the text as it
     * came when it cannot be read.
     */
    public static String getDateFromUtc(String utcDate) {
        Date date = parseUtcDate(utcDate);
        if (date == null) {
            // Null gives ""; a text that does not parse, such as "N/A", is returned unchanged.
            return utcDate == null ? "" : utcDate;
        }
        SimpleDateFormat shown = new SimpleDateFormat(SHOWN_DATE_FORMAT, Locale.US);
        // The day is the UTC one: in America, local time would show the day before.
        shown.setTimeZone(TimeZone.getTimeZone("UTC"));
        return shown.format(date);
    }

    private static Date parseUtcDate(String utcDate) {
        if (utcDate == null) {
            return null;
        }
        SimpleDateFormat utc = new SimpleDateFormat(UTC_DATE_FORMAT, Locale.US);
        // The pattern's 'Z' is a literal letter, not a zone, so the zone must be set to UTC here
        // or the time would be read as local.
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return utc.parse(utcDate);
        } catch (ParseException e) {
            Log.e("DRB", "not a UTC date: " + utcDate);
            return null;
        }
    }

    /**
     * "HH:mm" to 12-hour text: "07:00" gives "7:00 AM", "21:30" gives "9:30 PM".
     */
    public static String getTimeIn12HoursBy24(String time) throws ParseException {
        // The format is not lenient, so "25:00" or "7am" throws ParseException instead of rolling
        // over.
        Date date = hoursFormat().parse(time);
        return new SimpleDateFormat("h:mm a", Locale.US).format(date);
    }

    /**
     * True when the time of day now lies from start (included) to end (excluded), both "HH:mm".
     */
    public static boolean isTimeBetweenTwoTime(String start, String end) throws ParseException {
        Calendar now = Calendar.getInstance();
        int nowMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // Start must come before end: with "22:00" and "02:00" no minute passes both tests, so the
        // result is false. "07:00" to "21:30" is 420 to 1290, and 12:15 (735) lies inside.
        return minutesOfDay(start) <= nowMinutes && nowMinutes < minutesOfDay(end);
    }

    private static int minutesOfDay(String time) throws ParseException {
        Calendar calendar = Calendar.getInstance();
        // The parsed time falls on the epoch day in the default zone, and reading it back in that
        // same zone returns the typed hour and minute: "21:30" gives 1290.
        calendar.setTime(hoursFormat().parse(time));
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    }

    private static SimpleDateFormat hoursFormat() {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
        format.setLenient(false);
        return format;
    }

    // ---------------------------------------------------------------- text formatting

    /**
     * An amount with two decimals, no "$": "7.5" gives "7.50"; null or "" gives "0.00".
     */
    public static String formatPrice(String amount) {
        if (amount == null || amount.trim().equals("")) {
            return Constants.WALLET_ZERO;
        }
        try {
            // HALF_UP: "7.005" gives "7.01" and "12" gives "12.00"; toPlainString avoids exponent
            // notation, so "1E+2" gives "100.00".
            return new BigDecimal(amount.trim()).setScale(2, RoundingMode.HALF_UP).toPlainString();
        } catch (NumberFormatException e) {
            Log.e("DRB", "not an amount: " + amount);
            // Text that is not a number is shown as it came, without decimals added.
            return amount;
        }
    }

    /**
     * A card number with all but its last four digits hidden, grouped as typed:
     * "4242424242424242" gives "XXXX-XXXX-XXXX-4242".
     */
    public static String maskNumber(String cardNo) {
        if (cardNo == null) {
            return "";
        }
        // Dashes from the formatted field are dropped first, so formatted and plain numbers are
        // masked the same way.
        String digits = cardNo.replace("-", "").trim();
        StringBuilder masked = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            // A dash goes before every fourth position counted from the left; fewer than five
            // digits are shown whole, so "4242" stays "4242".
            if (i > 0 && i % 4 == 0) {
                masked.append('-');
            }
            masked.append(i < digits.length() - 4 ? 'X' : digits.charAt(i));
        }
        return masked.toString();
    }

    /**
     * Ten digits as "555-123-4567". Any other text comes back as it was.
     */
    public static String maskPhoneNumber(String phone) {
        if (phone == null) {
            return "";
        }
        // Only digits count: "(555) 123 4567" gives "555-123-4567", while "+1 555 123 4567" has
        // eleven digits and is returned unchanged.
        String digits = phone.replaceAll("[^0-9]", "");
        if (digits.length() != 10) {
            return phone;
        }
        return digits.substring(0, 3) + "-" + digits.substring(3, 6) + "-" + digits.substring(6);
    }

    public static String makeFirstLetterUpperCase(String text) {
        if (text == null || text.equals("")) {
            return text;
        }
        // Only the first character changes, using US rules so the result does not depend on the
        // device language: "john" gives "John".
        return text.substring(0, 1).toUpperCase(Locale.US) + text.substring(1);
    }
}
