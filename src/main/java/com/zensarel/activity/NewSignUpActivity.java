/*
 * Collects an email, a password and its confirmation, checks them locally and registers the user
 * in a Cognito user pool. A click on the submit view runs validateFields, which fills strEmail,
 * strPassword and strConfirmPassword. Only when every check passes and a network connection is
 * found does callRegisterCustomer start the background sign-up. The outcome arrives in
 * signUpHandler. An already confirmed user gets a message; otherwise confirmSignUp opens
 * SignUpConfirm with the credentials, the code delivery details and the comingFor value taken from
 * the launching intent.
 */
package com.zensarel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler;
import com.zensarel.R;
import com.zensarel.cognito.AppHelper;
import com.zensarel.cognito.SignUpConfirm;
import com.zensarel.data.preference.PreferenceKeys;
import com.zensarel.utility.CheckInternet;
import com.zensarel.utility.CustomProgressBar;
import com.zensarel.utility.DialogConstant;
import com.zensarel.utility.HelperMethods;
import com.zensarel.utility.IntentKeys;

import java.util.HashMap;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class NewSignUpActivity extends AppCompatActivity {
    private ImageView image_view_back;
    private TextView submit_button;
    private EditText editText_email;
    private EditText editText_password;
    private EditText editText_confirm_password;
    /**
     * These three are filled on each submit by validateFields and read later by the asynchronous
     * handler and confirmSignUp, so they hold the values of the latest submit.
     */
    private String strEmail;
    private String strPassword;
    private String strConfirmPassword;
    private HashMap<Object, Object> customerHash;
    /**
     * Null when the launching intent lacks the extra; it is passed on unchanged to SignUpConfirm.
     */
    private String comingFor;
    /**
     * One listener serves both the back image and the submit view, dispatching on the clicked
     * view's id.
     */
    View.OnClickListener listenersForTheScreen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.image_view_back:
                    finish();
                    break;

                case R.id.submit_button:
                    validateFields();
                    break;
            }
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply custom fonts to this
        // screen's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_signup);
        getValuesFromIntent();
        initViews();
    }

    public void getValuesFromIntent() {
        if (getIntent() != null) {
            comingFor = getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey());
        }
    }

    private void initViews() {
        image_view_back = (ImageView) findViewById(R.id.image_view_back);
        image_view_back.setOnClickListener(listenersForTheScreen);

        editText_email = (EditText) findViewById(R.id.editText_email);
        editText_password = (EditText) findViewById(R.id.editText_password);
        editText_confirm_password = (EditText) findViewById(R.id.editText_confirm_password);

        submit_button = (TextView) findViewById(R.id.submit_button);
        submit_button.setOnClickListener(listenersForTheScreen);
    }

    private void validateFields() {
        // Only the email is trimmed; passwords are kept exactly as typed, spaces included.
        strEmail = editText_email.getText().toString().trim();
        strPassword = editText_password.getText().toString();
        strConfirmPassword = editText_confirm_password.getText().toString();

        if (strEmail.equals("")) {
            DialogConstant.showValidationMessage(NewSignUpActivity.this,
                    getResources().getString(R.string.val_email), false);
        } else if (strEmail.startsWith(".") || strEmail.contains(".-_") || strEmail.contains("_-.")
                || strEmail.contains("_.-") || strEmail.contains("@.") || strEmail.contains("..") || strEmail.contains(".@.")) {
            // Rejects emails that start with a dot or contain sequences such as "..", "@." or
            // dot/dash/underscore runs, before the general HelperMethods.isEmailValid check; both
            // paths show the same not-valid message.
            DialogConstant.showValidationMessage(NewSignUpActivity.this,
                    getResources().getString(R.string.val_email_not_valid), false);
        } else if (!HelperMethods.isEmailValid(strEmail)) {
            DialogConstant.showValidationMessage(NewSignUpActivity.this,
                    getResources().getString(R.string.val_email_not_valid), false);
        } else {
            strEmail=strEmail.split("@")[0] + "@" +strEmail.split("@")[1].toLowerCase();

            if (strPassword.equals("")) {
                DialogConstant.showValidationMessage(NewSignUpActivity.this,
                        getResources().getString(R.string.val_password), false);
            } else if (strConfirmPassword.equals("")) {
                DialogConstant.showValidationMessage(NewSignUpActivity.this,
                        getResources().getString(R.string.val_confirm_password), false);

            } else if (strPassword.trim().length() < 8) {
                // Length is counted after trimming: "  abc1234 " is 10 characters as typed but 7
                // after trimming, so it is rejected.
                DialogConstant.showValidationMessage(NewSignUpActivity.this,
                        getResources().getString(R.string.password_info), false);

            } else if (strPassword.trim().length() < 8) {
                DialogConstant.showValidationMessage(this,
                        getResources().getString(R.string.password_info), false);
            } else if (!strConfirmPassword.equals(strPassword)) {
                // The comparison uses the untrimmed strings, so a trailing space in only one field
                // fails the match.
                DialogConstant.showValidationMessage(NewSignUpActivity.this,
                        getResources().getString(R.string.val_match_confirm_password), false);
            } else {
                // The network is checked only after all local checks pass, so offline users still
                // see field errors first.
                if (CheckInternet.isInternetOn(this)) {
                    callRegisterCustomer();
                } else {
                    DialogConstant.showInternetNotWorking(NewSignUpActivity.this);
                }
            }
        }
    }

    private void callRegisterCustomer() {
        // Builds a map with "Customer" as key and, as value, a nested map holding the email under
        // the preference email key.
        customerHash = new HashMap<>();
        HashMap<Object, Object> customerSubHash = new HashMap<>();
        customerSubHash.put(PreferenceKeys.EMAIL.getKey(), strEmail);
        customerHash.put("Customer", customerSubHash);
        // The progress bar is hidden by both SignUpHandler callbacks, or by the catch below.
        CustomProgressBar.showProgressBar(NewSignUpActivity.this, false);

        CognitoUserAttributes userAttributes = new CognitoUserAttributes();

        try {
            // The email is both the pool username and the "email" attribute, and it is already
            // normalised here.
            userAttributes.addAttribute("email", strEmail);
            CognitoUserPool userPool = AppHelper.getPool();
            // Validation data is passed as null. The call returns at once, and success or failure
            // is reported through signUpHandler.
            userPool.signUpInBackground(strEmail, strPassword, userAttributes, null, signUpHandler);
        } catch (Exception e) {
            // Reached only for exceptions thrown while the request is being set up; the progress
            // bar is hidden here because no callback will follow.
            Log.e("DRB", e.toString());
            CustomProgressBar.hideProgressBar();
            DialogConstant.showValidationMessage(NewSignUpActivity.this, AppHelper.formatException(e), false);
        }
    }

    SignUpHandler signUpHandler = new SignUpHandler() {
        @Override
        public void onSuccess(CognitoUser cognitoUser, boolean userConfirmed, CognitoUserCodeDeliveryDetails cognitoUserCodeDeliveryDetails) {
            CustomProgressBar.hideProgressBar();
            // A user already confirmed gets a success-flagged message and stays on this screen; no
            // navigation happens.
            if (userConfirmed) {
                DialogConstant.showValidationMessage(NewSignUpActivity.this, strEmail + " has been Confirmed", true);
            } else {
                // An unconfirmed user needs a code, so the delivery details go on to the
                // confirmation screen.
                confirmSignUp(cognitoUserCodeDeliveryDetails);
            }

        }

        @Override
        public void onFailure(Exception exception) {
            CustomProgressBar.hideProgressBar();
            // AppHelper.formatException turns the Cognito error into the text shown in the dialog.
            DialogConstant.showValidationMessage(NewSignUpActivity.this, AppHelper.formatException(exception), false);
        }
    };

    private void confirmSignUp(CognitoUserCodeDeliveryDetails cognitoUserCodeDeliveryDetails) {
        // Writes the code delivery attribute, medium and destination to standard output.
        System.out.println("detail  " + cognitoUserCodeDeliveryDetails.getAttributeName() + " " +
                cognitoUserCodeDeliveryDetails.getDeliveryMedium() + " " + cognitoUserCodeDeliveryDetails.getDestination());
        Intent intent = new Intent(NewSignUpActivity.this, SignUpConfirm.class);
        // The "source" extra marks this launch as coming from sign-up for SignUpConfirm.
        intent.putExtra("source", "signup");
        intent.putExtra(PreferenceKeys.EMAIL.getKey(), strEmail);
        intent.putExtra(PreferenceKeys.PASSWORD.getKey(), strPassword);
        // The destination, delivery medium and attribute name let the confirmation screen show
        // where the code was sent.
        intent.putExtra("destination", cognitoUserCodeDeliveryDetails.getDestination());
        intent.putExtra("deliveryMed", cognitoUserCodeDeliveryDetails.getDeliveryMedium());
        intent.putExtra("attribute", cognitoUserCodeDeliveryDetails.getAttributeName());
        intent.putExtra(IntentKeys.COMING_FOR.getKey(), comingFor);
        startActivity(intent);
        // Finishing removes the sign-up screen from the back stack, so going back from
        // confirmation does not return here.
        finish();
    }
}
