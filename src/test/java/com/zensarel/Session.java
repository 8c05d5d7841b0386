/*
 * Walks the app's own screens the way a user would, chaining them with Screens.waitForStarted and
 * Screens.open. An account is signed up and confirmed through the app's Cognito user pool,
 * LoginActivity signs it in, and UpdateCustomerRecord then either registers a new customer on
 * SignUpActivity or looks up a seeded one. Confirmation codes are read from the CognitoStandIn log
 * tag, so each step that needs a code depends on the latest log entry. Every step must consume the
 * activity starts it causes, or a later waitForStarted returns the wrong screen.
 */
package com.zensarel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler;
import com.zensarel.activity.LoginActivity;
import com.zensarel.activity.MenuScreen;
import com.zensarel.activity.SignUpActivity;
import com.zensarel.activity.UpdateCustomerRecord;
import com.zensarel.cognito.AppHelper;
import com.zensarel.data.constant.Constants;
import com.zensarel.utility.IntentKeys;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Brings a test to the menu as a user would get there: an account made and confirmed, signed in
 * through LoginActivity, attached to a car-wash customer through UpdateCustomerRecord and
 * SignUpActivity. The backend replacement must be running.
 */
public final class Session {

    private Session() {
    }

    /** Makes and confirms an account, signs in and registers a new car-wash customer (no plan). */
    public static MenuScreen signInAsNewCustomer(String email, String password) {
        return register(signInToNewAccount(email, password));
    }

    /** Registers a new car-wash customer (no plan) from UpdateCustomerRecord and returns the menu. */
    public static MenuScreen register(UpdateCustomerRecord record) {
        // The register button leads straight to the SignUpActivity form, which is then filled with
        // fixed details for an Austin, Texas address.
        record.findViewById(R.id.button_register_customer).performClick();
        SignUpActivity form = Screens.open(Screens.waitForStarted(record));
        type(form, R.id.editText_first_name, "Jane");
        type(form, R.id.editText_last_name, "Tester");
        type(form, R.id.editText_address1, "1 Main St");
        type(form, R.id.editText_city, "Austin");
        type(form, R.id.editText_zip_code_us, "78701");
        type(form, R.id.editText_phone, "5125550100");
        // Tapping the state field starts the state list for a result.
        form.findViewById(R.id.textView_state).performClick();
        Intent state = shadowOf(form).getNextStartedActivityForResult().intent;
        // Robolectric also records the same start in the plain started-activity queue. Popping it
        // here stops the waitForStarted in confirm from returning the state list instead of the
        // menu.
        shadowOf(form).getNextStartedActivity();
        Intent picked = new Intent().putExtra(IntentKeys.SELECTED.getKey(), "TX")
                .putExtra(IntentKeys.SELECTED_STATE_AND_COUNTRY.getKey(), "USA");
        // Delivers the reply the state list would give for TX in USA, matched to the recorded
        // request through its intent.
        shadowOf(form).receiveResult(state, Constants.RES_CODE_SELECTED, picked);
        return confirm(form);
    }

    /**
     * Makes and confirms an account, signs in and attaches the seeded customer with this code
     * (club plan: looked up by last name; pass plan: by the card's last four digits).
     */
    public static MenuScreen signInWithCustomer(String email, String password, String customerCode, String lastNameOrLast4) {
        UpdateCustomerRecord record = signInToNewAccount(email, password);
        // Accepting the look-up result makes the record screen start SignUpActivity, which is then
        // confirmed as it is, without any typing.
        lookUp(record, customerCode, lastNameOrLast4);
        SignUpActivity form = Screens.open(Screens.waitForStarted(record));
        return confirm(form);
    }

    /**
     * Types the code and the last name (or, when all digits, the card's last four and the
     * customer's last name as the look-up needs both), taps look-up and accepts the result.
     */
    public static void lookUp(UpdateCustomerRecord record, String customerCode, String lastNameOrLast4) {
        type(record, R.id.bar_code_customer, customerCode);
        // Exactly four digits choose the card path. For example, "4242" fills the card field plus
        // the fixed last name Customer, while "Doe" fills only the last name.
        if (lastNameOrLast4.matches("[0-9]{4}")) {
            type(record, R.id.credit_card_customer, lastNameOrLast4);
            type(record, R.id.customer_last_name, "Customer");
        } else {
            type(record, R.id.customer_last_name, lastNameOrLast4);
        }
        record.findViewById(R.id.button_look_up_customer_record).performClick();
        // The look-up answer comes back through the main looper, so the dialog appears only after
        // waitUntil has pumped it.
        Screens.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog found = ShadowAlertDialog.getLatestAlertDialog();
        // Any other message, such as a failed look-up, fails the test here before the dialog is
        // accepted.
        assertEquals(record.getString(R.string.look_up_successfull), shadowOf(found).getMessage().toString());
        found.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Makes and confirms the account in the Cognito stand-in, then signs in on LoginActivity. */
    public static UpdateCustomerRecord signInToNewAccount(String email, String password) {
        makeConfirmedAccount(email, password);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.email, email);
        type(login, R.id.password, password);
        login.findViewById(R.id.login_button).performClick();
        // A confirmed account with no customer attached is sent from login to
        // UpdateCustomerRecord.
        UpdateCustomerRecord record = Screens.open(Screens.waitForStarted(login));
        // the camera permission it asks for on opening
        shadowOf(record).getNextStartedActivity();
        return record;
    }

    /** Signs up through the app's user pool and confirms with the code the stand-in logged. */
    public static void makeConfirmedAccount(String email, String password) {
        // Both handlers share one flag. It is reset between the two waits, so the second wait ends
        // only when the confirmation succeeds.
        final boolean[] done = new boolean[1];
        CognitoUserAttributes attributes = new CognitoUserAttributes();
        attributes.addAttribute("email", email);
        AppHelper.getPool().signUpInBackground(email, password, attributes, null, new SignUpHandler() {
            @Override
            public void onSuccess(CognitoUser user, boolean confirmed, CognitoUserCodeDeliveryDetails details) {
                done[0] = true;
            }

            @Override
            public void onFailure(Exception exception) {
                throw new AssertionError(exception);
            }
        });
        Screens.waitUntil(() -> done[0]);
        done[0] = false;
        // lastCode is read only after the sign-up has succeeded, so the latest log entry is this
        // account's code; the true argument asks for forced alias creation.
        AppHelper.getPool().getUser(email).confirmSignUpInBackground(lastCode(), true, new GenericHandler() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onFailure(Exception exception) {
                throw new AssertionError(exception);
            }
        });
        Screens.waitUntil(() -> done[0]);
    }

    /** The six digits of the last code the Cognito stand-in "sent". */
    public static String lastCode() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("CognitoStandIn");
        // An empty log makes get(-1) throw, so a code must have been logged before this is called.
        String message = logs.get(logs.size() - 1).msg;
        // The code is taken as the last six characters of the message, so the logged line must end
        // with it.
        return message.substring(message.length() - 6);
    }

    private static MenuScreen confirm(SignUpActivity form) {
        form.findViewById(R.id.button_confirm).performClick();
        return Screens.open(Screens.waitForStarted(form));
    }

    private static void type(android.app.Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }
}
