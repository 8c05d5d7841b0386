/*
 * Robolectric tests of social sign-in. Each test seeds the shadow AccountManager with an account
 * and its profile user data, and in the success cases an auth token. It then taps a social button
 * on LoginActivity and follows the started intents into UpdateCustomerRecord. From there the user
 * either looks up an existing customer or registers on SignUpActivity, and the test checks the
 * account type and customer code stored in DRBPreference. Without a token, the test checks for an
 * error alert and that no progress dialog is left showing.
 */
package com.zensarel.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.zensarel.R;
import com.zensarel.Screens;
import com.zensarel.Session;
import com.zensarel.data.constant.Constants;
import com.zensarel.data.preference.DRBPreference;
import com.zensarel.data.preference.PreferenceKeys;
import com.zensarel.utility.IntentKeys;
import com.zensarel.utility.ProgressHUD;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static com.zensarel.activity.AccountJobsTest.text;
import static com.zensarel.activity.AccountJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * A new user signs in with Facebook or Google and goes on to attach a car-wash customer; a Google
 * sign-in that fails is reported.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialSignInTest {

    @Rule
    public final Screens.Backend backend = new Screens.Backend();

    /**
     * The AccountManager of the Robolectric application, which the activities reach through the
     * same application, so accounts and tokens added here are the ones sign-in reads.
     */
    private final AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());

    @Test
    public void facebookUserLooksUpAClubCustomer() {
        // The account name becomes the email the attach screen receives, and the last_name user
        // data becomes its last name, as attachScreen checks.
        Account account = new Account("fay@example.com", "com.facebook.auth.login");
        shadowOf(accounts).addAccount(account);
        accounts.setUserData(account, "first_name", "Fay");
        accounts.setUserData(account, "last_name", "Book");
        accounts.setAuthToken(account, "com.facebook.auth.login", "fb-token-1");

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_facebook_button).performClick();
        UpdateCustomerRecord record = attachScreen(Screens.waitForStarted(login), "fay@example.com", "Book");

        // The screen that Session.lookUp leads to, for customer C1001 and last name Doe, is taken
        // as the sign-up form.
        Session.lookUp(record, "C1001", "Doe");
        SignUpActivity form = Screens.open(Screens.waitForStarted(record));
        form.findViewById(R.id.button_confirm).performClick();
        assertEquals(MenuScreen.class.getName(), Screens.waitForStarted(form).getComponent().getClassName());
        // The account type is stored as the provider's name, alongside the looked-up customer's
        // code.
        assertEquals("FACEBOOK", DRBPreference.getInstance(form).getValue(PreferenceKeys.CUSTOMER_ACCOUNT_TYPE));
        assertEquals("C1001", DRBPreference.getInstance(form).getValue(PreferenceKeys.CUSTOMER_CODE_KEY));
    }

    @Test
    public void googleUserRegistersAsANewCustomer() {
        Account account = new Account("gil@example.com", "com.google");
        shadowOf(accounts).addAccount(account);
        accounts.setUserData(account, "given_name", "Gil");
        accounts.setUserData(account, "family_name", "Gray");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The token type joins two string resources, so the activity is built first to read them.
        // The token must be stored before the Google button is tapped.
        accounts.setAuthToken(account, login.getString(R.string.google_audience) + login.getString(R.string.google_web_client_id), "g-token-1");

        login.findViewById(R.id.login_google_button).performClick();
        // Google sign-in starts an account chooser for a result, and its intent is kept so the
        // chooser can be answered. The same start is also taken off the plain started queue, so
        // the next waitForStarted does not return it.
        Intent chooser = shadowOf(login).getNextStartedActivityForResult().intent;
        shadowOf(login).getNextStartedActivity();
        // Answers the chooser as if the Google account had been picked, naming it with the
        // AccountManager keys.
        shadowOf(login).receiveResult(chooser, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, "gil@example.com")
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
        // The family_name user data becomes the last name passed on, and the account name becomes
        // the email.
        UpdateCustomerRecord record = attachScreen(Screens.waitForStarted(login), "gil@example.com", "Gray");

        // Registers a new customer instead of looking one up.
        record.findViewById(R.id.button_register_customer).performClick();
        SignUpActivity form = Screens.open(Screens.waitForStarted(record));
        // First name and email come from the account's given_name and name, so only the address
        // fields are typed.
        assertEquals("Gil", text(form, R.id.editText_first_name));
        assertEquals("gil@example.com", text(form, R.id.editText_email));
        type(form, R.id.editText_address1, "1 Main St");
        type(form, R.id.editText_city, "Austin");
        type(form, R.id.editText_zip_code_us, "78701");
        type(form, R.id.editText_phone, "5125550100");
        form.findViewById(R.id.textView_state).performClick();
        Intent state = shadowOf(form).getNextStartedActivityForResult().intent;
        shadowOf(form).getNextStartedActivity();
        // Answers the state picker with RES_CODE_SELECTED, state TX and country USA, as the picker
        // would.
        shadowOf(form).receiveResult(state, Constants.RES_CODE_SELECTED, new Intent()
                .putExtra(IntentKeys.SELECTED.getKey(), "TX").putExtra(IntentKeys.SELECTED_STATE_AND_COUNTRY.getKey(), "USA"));
        form.findViewById(R.id.button_confirm).performClick();
        assertEquals(MenuScreen.class.getName(), Screens.waitForStarted(form).getComponent().getClassName());
        assertEquals("GOOGLE", DRBPreference.getInstance(form).getValue(PreferenceKeys.CUSTOMER_ACCOUNT_TYPE));
    }

    @Test
    public void googleSignInThatGetsNoTokenIsReported() {
        // No auth token is stored for this account, so sign-in cannot get one after the chooser is
        // answered.
        shadowOf(accounts).addAccount(new Account("gil@example.com", "com.google"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        login.findViewById(R.id.login_google_button).performClick();
        Intent chooser = shadowOf(login).getNextStartedActivityForResult().intent;
        shadowOf(login).getNextStartedActivity();
        shadowOf(login).receiveResult(chooser, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, "gil@example.com")
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
        assertEquals(login.getString(R.string.val_google_log_in_failed), AccountJobsTest.message());
        // Every dialog shown is checked, so a ProgressHUD left showing after the failure fails the
        // test.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressHUD && dialog.isShowing());
        }
    }

    /** Checks that sign-in led to the social attach screen with the user's names, and opens it. */
    private static UpdateCustomerRecord attachScreen(Intent intent, String email, String lastName) {
        assertEquals(UpdateCustomerRecord.class.getName(), intent.getComponent().getClassName());
        // The social attach path is marked by the COMING_FOR extra set to SOCIAL_REGISTRATION.
        assertEquals(IntentKeys.SOCIAL_REGISTRATION.getKey(), intent.getStringExtra(IntentKeys.COMING_FOR.getKey()));
        assertEquals(email, intent.getStringExtra(PreferenceKeys.EMAIL.getKey()));
        assertEquals(lastName, intent.getStringExtra(PreferenceKeys.LAST_NAME.getKey()));
        UpdateCustomerRecord record = Screens.open(intent);
        // Clears any start the attach screen made while opening, so the next waitForStarted
        // returns the screen the test's own tap starts.
        shadowOf(record).getNextStartedActivity();
        return record;
    }
}
