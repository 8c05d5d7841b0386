/*
 * Drives LoginActivity, NewSignUpActivity, SignUpConfirm, ForgotPasswordActivity and
 * ChangePasswordActivity through their flows, using Session to make accounts and Screens to wait
 * and navigate. The static helpers at the end fill a form and tap its button, and message waits
 * for the resulting alert, reads it and accepts it. Each validation test therefore repeats fill,
 * tap and read on a single screen. signOut, signIn, message, type and text are package-visible so
 * other tests in this package can use them.
 */
package com.zensarel.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler;
import com.zensarel.R;
import com.zensarel.Screens;
import com.zensarel.Session;
import com.zensarel.cognito.AppHelper;
import com.zensarel.cognito.SignUpConfirm;
import com.zensarel.data.preference.PreferenceKeys;
import com.zensarel.utility.IntentKeys;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Making an account, signing in (remember-me, wrong password, unconfirmed), resetting a forgotten
 * password, and signing out to sign in as another.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * The rule starts a new server before each test and stops it afterwards, so customers created
     * in one test are not seen by another.
     */
    @Rule
    public final Screens.Backend backend = new Screens.Backend();

    @Test
    public void createAccountResendAndConfirmTheCode() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.register_here).performClick();
        // The register link starts NewSignUpActivity at once, so its intent is popped without
        // waiting.
        NewSignUpActivity signUp = Screens.open(shadowOf(login).getNextStartedActivity());
        // The mixed-case email is expected back in lower case, both on the confirm screen and in
        // the next intent.
        type(signUp, R.id.editText_email, "new.user@Example.COM");
        type(signUp, R.id.editText_password, "Password1");
        type(signUp, R.id.editText_confirm_password, "Password1");
        signUp.findViewById(R.id.submit_button).performClick();

        SignUpConfirm confirm = Screens.open(Screens.waitForStarted(signUp));
        assertEquals("new.user@example.com", text(confirm, R.id.editTextConfirmUserId));
        assertEquals("A confirmation code was sent to new.user@example.com via EMAIL",
                text(confirm, R.id.textViewConfirmSubtext_1));
        // Confirming while the code field is still empty must produce the prompt to enter a code.
        confirm.findViewById(R.id.confirm_button).performClick();
        assertEquals(confirm.getString(R.string.val_enter_conf_name), message());
        // The first code is kept before resending; its later rejection shows that the resend
        // replaced it.
        String firstCode = Session.lastCode();
        confirm.findViewById(R.id.resend_confirm_req).performClick();
        assertEquals("Confirmation code sent. Code sent to new.user@example.com via EMAIL.", message());
        type(confirm, R.id.editTextConfirmCode, firstCode);
        confirm.findViewById(R.id.confirm_button).performClick();
        assertTrue(message().contains("Invalid verification code"));
        // The newest logged code, which came from the resend, is accepted.
        type(confirm, R.id.editTextConfirmCode, Session.lastCode());
        confirm.findViewById(R.id.confirm_button).performClick();

        Intent next = Screens.waitForStarted(confirm);
        assertEquals(UpdateCustomerRecord.class.getName(), next.getComponent().getClassName());
        // COMING_FOR tells UpdateCustomerRecord that this is a fresh registration, and the email
        // travels as an extra.
        assertEquals(IntentKeys.SIMPLE_REGISTRATION.getKey(), next.getStringExtra(IntentKeys.COMING_FOR.getKey()));
        assertEquals("new.user@example.com", next.getStringExtra(PreferenceKeys.EMAIL.getKey()));

        // registered right away, the customer stays with the account after signing in again
        UpdateCustomerRecord record = Screens.open(next);
        // Pops the camera-permission request that the record screen starts when it opens, as
        // Session.signInToNewAccount does.
        shadowOf(record).getNextStartedActivity();
        LoginActivity again = signOut(Session.register(record));
        signIn(again, "new.user@example.com", "Password1");
        // With a customer attached to the account, the second sign-in skips UpdateCustomerRecord
        // and lands on the menu.
        assertEquals(MenuScreen.class.getName(), Screens.waitForStarted(again).getComponent().getClassName());
    }

    @Test
    public void signUpFormShowsItsValidationMessages() {
        // The taken account must exist before the last submit, so that sign-up is refused as
        // already existing.
        Session.makeConfirmedAccount("taken@example.com", "Password1");
        NewSignUpActivity signUp = Robolectric.buildActivity(NewSignUpActivity.class).setup().get();
        // One screen is reused and each submit overwrites all three fields. The order of cases
        // shows that the email is checked before the password, and the password before its
        // confirmation.
        assertEquals(signUp.getString(R.string.val_email), submit(signUp, "", "", ""));
        // A leading dot in the local part is refused, and so is a domain without a dot.
        assertEquals(signUp.getString(R.string.val_email_not_valid), submit(signUp, ".me@example.com", "", ""));
        assertEquals(signUp.getString(R.string.val_email_not_valid), submit(signUp, "me@example", "", ""));
        assertEquals(signUp.getString(R.string.val_password), submit(signUp, "me@example.com", "", ""));
        assertEquals(signUp.getString(R.string.val_confirm_password), submit(signUp, "me@example.com", "Password1", ""));
        assertEquals(signUp.getString(R.string.password_info), submit(signUp, "me@example.com", "short", "short"));
        assertEquals(signUp.getString(R.string.val_match_confirm_password), submit(signUp, "me@example.com", "Password1", "Password2"));
        // This submit passes every earlier check, and the already-exists answer depends on the
        // account made at the start of the test.
        assertTrue(submit(signUp, "taken@example.com", "Password1", "Password1").contains("already exists"));
    }

    @Test
    public void signInWithRememberMeGoesStraightToTheMenuAndAWrongPasswordIsRefused() {
        MenuScreen menu = Session.signInAsNewCustomer("jane@example.com", "Password1");
        // Signing out of a registered customer leaves a fresh LoginActivity to test against.
        LoginActivity login = signOut(menu);
        signIn(login, "jane@example.com", "Wrong-password");
        assertEquals(login.getString(R.string.sigin_failed), message());

        ((CheckBox) login.findViewById(R.id.remember_me)).setChecked(true);
        // Remember-me was ticked before this sign-in, so this is the sign-in that stores the email
        // and password.
        signIn(login, "jane@example.com", "Password1");
        assertEquals(MenuScreen.class.getName(), Screens.waitForStarted(login).getComponent().getClassName());

        // A new LoginActivity in the same test reads the stored values back into its fields and
        // ticks the box.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("jane@example.com", text(again, R.id.email));
        assertEquals("Password1", text(again, R.id.password));
        assertTrue(((CheckBox) again.findViewById(R.id.remember_me)).isChecked());
    }

    @Test
    public void signInOfAnUnconfirmedAccountConfirmsItFirst() {
        // The account is signed up directly through the pool and never confirmed. Failures are
        // ignored, so a failed sign-up shows up only as a timeout in waitUntil.
        final boolean[] made = new boolean[1];
        CognitoUserAttributes attributes = new CognitoUserAttributes();
        attributes.addAttribute("email", "late@example.com");
        AppHelper.getPool().signUpInBackground("late@example.com", "Password1", attributes, null, new SignUpHandler() {
            @Override
            public void onSuccess(CognitoUser user, boolean confirmed, CognitoUserCodeDeliveryDetails details) {
                made[0] = true;
            }

            @Override
            public void onFailure(Exception exception) {
            }
        });
        Screens.waitUntil(() -> made[0]);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        signIn(login, "late@example.com", "Password1");

        Intent confirmIntent = Screens.waitForStarted(login);
        // COMING_FOR LOGIN marks the confirm screen as reached from sign-in rather than from
        // sign-up.
        assertEquals(IntentKeys.LOGIN.getKey(), confirmIntent.getStringExtra(IntentKeys.COMING_FOR.getKey()));
        SignUpConfirm confirm = Screens.open(confirmIntent);
        // The only code logged so far is the one from the direct sign-up.
        type(confirm, R.id.editTextConfirmCode, Session.lastCode());
        confirm.findViewById(R.id.confirm_button).performClick();

        Intent next = Screens.waitForStarted(confirm);
        // After confirmation the account still has no customer, so it is sent to
        // UpdateCustomerRecord.
        assertEquals(UpdateCustomerRecord.class.getName(), next.getComponent().getClassName());
        assertEquals("late@example.com", next.getStringExtra(PreferenceKeys.EMAIL.getKey()));
    }

    @Test
    public void signInFormShowsItsValidationMessages() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Each case fills both fields again, and the dialog is read and accepted before the next
        // sign-in.
        signIn(login, "", "");
        assertEquals(login.getString(R.string.val_email), message());
        // Consecutive dots in the local part are refused.
        signIn(login, "a..b@example.com", "");
        assertEquals(login.getString(R.string.val_email_not_valid), message());
        signIn(login, "someone", "");
        assertEquals(login.getString(R.string.val_email_not_valid), message());
        signIn(login, "someone@example.com", "");
        assertEquals(login.getString(R.string.val_password), message());
    }

    @Test
    public void resetAForgottenPasswordThenSignInWithIt() {
        // The account exists and is confirmed before the reset, so the pool has somewhere to send
        // a code.
        Session.makeConfirmedAccount("forgot@example.com", "Password1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forgot_password).performClick();
        ForgotPasswordActivity forgot = Screens.open(shadowOf(login).getNextStartedActivity());
        // The mixed-case address must still find the account that was made in lower case.
        type(forgot, R.id.email_edit_text, "forgot@Example.com");
        forgot.findViewById(R.id.button_next).performClick();
        // Step two becomes visible only after the code request has come back through the main
        // looper.
        Screens.waitUntil(() -> forgot.findViewById(R.id.layoutStep2).isShown());
        // The code read here is the latest log entry, which is the one logged for the reset.
        type(forgot, R.id.code, Session.lastCode());
        type(forgot, R.id.new_password, "NewPassword2");
        type(forgot, R.id.conform_password, "NewPassword2");
        forgot.findViewById(R.id.button_change_password).performClick();
        assertEquals(forgot.getString(R.string.password_changed_success), message());
        // The screen finishes itself after the success dialog is accepted.
        Screens.waitUntil(forgot::isFinishing);

        // The original LoginActivity is still available and signs in with the new password; no
        // customer is attached yet, so it goes to UpdateCustomerRecord.
        signIn(login, "forgot@example.com", "NewPassword2");
        assertEquals(UpdateCustomerRecord.class.getName(), Screens.waitForStarted(login).getComponent().getClassName());
    }

    @Test
    public void forgotPasswordFormShowsItsValidationMessages() {
        Session.makeConfirmedAccount("forgot@example.com", "Password1");
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        // The order of cases fixes the order of checks: empty email, bad format, unknown address,
        // and finally a known address that moves to step two.
        forgot.findViewById(R.id.button_next).performClick();
        assertEquals(forgot.getString(R.string.val_email), message());
        type(forgot, R.id.email_edit_text, "nobody@example");
        forgot.findViewById(R.id.button_next).performClick();
        assertEquals(forgot.getString(R.string.val_email_not_valid), message());
        type(forgot, R.id.email_edit_text, "nobody@example.com");
        forgot.findViewById(R.id.button_next).performClick();
        assertEquals(forgot.getString(R.string.email_not_associated), message());
        type(forgot, R.id.email_edit_text, "forgot@example.com");
        forgot.findViewById(R.id.button_next).performClick();
        Screens.waitUntil(() -> forgot.findViewById(R.id.layoutStep2).isShown());

        // Step two checks in this order: code, new password, confirmation, match, and only then
        // the code itself.
        forgot.findViewById(R.id.button_change_password).performClick();
        assertEquals(forgot.getString(R.string.val_code), message());
        type(forgot, R.id.code, "000000");
        forgot.findViewById(R.id.button_change_password).performClick();
        assertEquals(forgot.getString(R.string.val_password), message());
        type(forgot, R.id.new_password, "NewPassword2");
        forgot.findViewById(R.id.button_change_password).performClick();
        assertEquals(forgot.getString(R.string.val_confirm_password), message());
        type(forgot, R.id.conform_password, "NewPassword3");
        forgot.findViewById(R.id.button_change_password).performClick();
        assertEquals(forgot.getString(R.string.val_match_confirm_password), message());
        type(forgot, R.id.conform_password, "NewPassword2");
        // With every field filled and the passwords matching, the typed code is refused as
        // invalid.
        forgot.findViewById(R.id.button_change_password).performClick();
        assertTrue(message().contains("Invalid verification code"));
    }

    @Test
    public void changeThePasswordFromTheMenuThenSignInWithIt() {
        // This account has a registered customer, so the menu and its change-password item can be
        // reached.
        MenuScreen menu = Session.signInAsNewCustomer("change@example.com", "Password1");
        ChangePasswordActivity change = changePassword(menu);
        assertEquals(change.getString(R.string.change_password_complete), change(change, "Password1", "Password2", "Password2"));
        // The screen finishes after a successful change, before the test signs out.
        Screens.waitUntil(change::isFinishing);

        // The menu is still open behind the finished change-password screen, so it can be used to
        // sign out.
        LoginActivity login = signOut(menu);
        signIn(login, "change@example.com", "Password2");
        assertEquals(MenuScreen.class.getName(), Screens.waitForStarted(login).getComponent().getClassName());
    }

    @Test
    public void changePasswordFormShowsItsValidationMessages() {
        // Every case reuses one ChangePasswordActivity, and each call overwrites all three fields.
        ChangePasswordActivity change = changePassword(Session.signInAsNewCustomer("change@example.com", "Password1"));
        assertEquals(change.getString(R.string.val_old_password), change(change, "", "", ""));
        assertEquals(change.getString(R.string.val_password), change(change, "Password1", "", ""));
        assertEquals(change.getString(R.string.val_confirm_password), change(change, "Password1", "Password2", ""));
        assertEquals(change.getString(R.string.val_match_confirm_password), change(change, "Password1", "Password2", "Password3"));
        // A wrong old password that passes the form checks gets
        // change_password_incorrect_password.
        assertEquals(change.getString(R.string.change_password_incorrect_password), change(change, "Password9", "Password2", "Password2"));
        // A too-short new password that matches its confirmation gets
        // change_password_format_error.
        assertEquals(change.getString(R.string.change_password_format_error), change(change, "Password1", "short", "short"));
    }

    @Test
    public void signOutAndSignInAsAnotherUser() {
        // C1001 with the last name Doe takes the last-name look-up, because Doe is not four
        // digits.
        MenuScreen menu = Session.signInWithCustomer("first@example.com", "Password1", "C1001", "Doe");
        // The second account is made before sign-out, so it can sign in straight away.
        Session.makeConfirmedAccount("second@example.com", "Password2");
        LoginActivity login = signOut(menu);
        signIn(login, "second@example.com", "Password2");

        Intent next = Screens.waitForStarted(login);
        // The second user gets UpdateCustomerRecord, which shows that the first user's customer
        // does not carry over.
        assertEquals(UpdateCustomerRecord.class.getName(), next.getComponent().getClassName());
        assertEquals("second@example.com", next.getStringExtra(PreferenceKeys.EMAIL.getKey()));
    }

    /** Signs out through the menu and opens the sign-in screen it leads to. */
    static LoginActivity signOut(MenuScreen menu) {
        menu.findViewById(R.id.button_menu).performClick();
        // Both taps run synchronously, so the sign-in screen's start is already recorded when it
        // is popped below.
        menu.findViewById(R.id.menu_sign_out).performClick();
        // isFinishing is checked right after the tap, so sign-out must finish the menu
        // synchronously.
        assertTrue(menu.isFinishing());
        return Screens.open(shadowOf(menu).getNextStartedActivity());
    }

    private static ChangePasswordActivity changePassword(MenuScreen menu) {
        menu.findViewById(R.id.button_menu).performClick();
        menu.findViewById(R.id.menu_change_password).performClick();
        return Screens.open(shadowOf(menu).getNextStartedActivity());
    }

    /**
     * Returns the message of the dialog the tap produces, after accepting that dialog.
     */
    private static String change(ChangePasswordActivity change, String old, String password, String confirm) {
        type(change, R.id.oldPassword, old);
        type(change, R.id.new_password, password);
        type(change, R.id.conform_password, confirm);
        change.findViewById(R.id.button_change_password).performClick();
        return message();
    }

    /**
     * Does not wait; callers follow with message or Screens.waitForStarted to see the outcome.
     */
    static void signIn(LoginActivity login, String email, String password) {
        type(login, R.id.email, email);
        type(login, R.id.password, password);
        login.findViewById(R.id.login_button).performClick();
    }

    /**
     * Submits the form and returns the resulting dialog's message, after accepting it.
     */
    private static String submit(NewSignUpActivity signUp, String email, String password, String confirm) {
        type(signUp, R.id.editText_email, email);
        type(signUp, R.id.editText_password, password);
        type(signUp, R.id.editText_confirm_password, confirm);
        signUp.findViewById(R.id.submit_button).performClick();
        return message();
    }

    /** Waits for the message dialog, reads it and taps OK. */
    static String message() {
        // Waits for a showing dialog, because the answers from sign-in, sign-up and the pool
        // arrive through the main looper.
        Screens.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String text = shadowOf(dialog).getMessage().toString();
        // Accepting dismisses the dialog, and the isShowing check stops the next call from reading
        // it again; unlike Screens.message, the dialog history is not reset.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return text;
    }

    static void type(android.app.Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
