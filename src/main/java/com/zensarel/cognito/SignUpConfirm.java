/*
 * An activity where a user enters the confirmation code for an account or asks for a new one. The
 * intent extras supply the email, the password and a mode in comingFor. In registration mode a
 * successful confirmation goes straight to UpdateCustomerRecord. In login mode a code is requested
 * on open, and after confirmation the user details are fetched. If that fetch is not authorized,
 * the screen signs in through authenticationHandler, gets AWS credentials in AWSSessionToken,
 * stores them and fetches the details again. The handlers share strEmail and strPassword, and each
 * network step shows the progress bar, which the handler that ends the chain hides.
 */
package com.zensarel.cognito;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazonaws.auth.AWSSessionCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.NewPasswordContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.exceptions.CognitoNotAuthorizedException;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GetDetailsHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.VerificationHandler;
import com.amazonaws.regions.Regions;
import com.zensarel.R;
import com.zensarel.activity.UpdateCustomerRecord;
import com.zensarel.data.constant.Constants;
import com.zensarel.data.preference.DRBPreference;
import com.zensarel.data.preference.PreferenceKeys;
import com.zensarel.utility.CheckInternet;
import com.zensarel.utility.CustomProgressBar;
import com.zensarel.utility.DialogConstant;
import com.zensarel.utility.IntentKeys;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SignUpConfirm extends AppCompatActivity {

    /**
     * The empty default keeps the mode checks false when the intent carries no extras.
     */
    private String comingFor = "";
    private EditText username;
    private EditText confCode;
    private TextView confirm;
    private TextView reqCode;
    /**
     * Overwritten from the username field each time a code is sent or requested, and replaced by
     * the user id the sign-in callback supplies.
     */
    private String strEmail;
    /**
     * Comes only from the intent extras. Without it, getUserAuthentication returns before sign-in
     * can continue.
     */
    private String strPassword;
    private ImageView imageViewBack;
    /**
     * The listeners which takes care of the listeners for the screen
     */

    View.OnClickListener listenersForTheScreen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.image_view_back) {
                finish();
            }
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so the layout's custom fonts are applied.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_sign_up_confirm);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        init();
    }

    private void init() {

        // Extras with an email fill the username field, focus the code field, request a code in
        // login mode and show a delivery message when a destination is given. Extras without an
        // email show a generic hint instead. No extras skip all of this.
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey(PreferenceKeys.EMAIL.getKey())) {
                comingFor = getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey());
                strEmail = extras.getString(PreferenceKeys.EMAIL.getKey());
                strPassword = extras.getString(PreferenceKeys.PASSWORD.getKey());
                // Looked up here because reqConfCode, called just below, reads the username field.
                // setText must therefore run before that call.
                username = (EditText) findViewById(R.id.editTextConfirmUserId);
                username.setText(strEmail);
                confCode = (EditText) findViewById(R.id.editTextConfirmCode);
                confCode.requestFocus();
                if (comingFor.equals(IntentKeys.LOGIN.getKey())) {
                    reqConfCode();
                }
                if (extras.containsKey("destination")) {
                    final String strDest = extras.getString("destination");
                    final String strDelMed = extras.getString("deliveryMed");
                    final TextView textViewSubtext1 = (TextView) findViewById(R.id.textViewConfirmSubtext_1);
                    // The detailed message needs both the destination and the delivery medium to
                    // be non-null and non-empty. Otherwise the shorter sentence is shown.
                    if (strDest != null && strDelMed != null && strDest.length() > 0 && strDelMed.length() > 0) {
                        textViewSubtext1.setText("A confirmation code was sent to " + strDest + " via " + strDelMed);
                    } else {
                        textViewSubtext1.setText("A confirmation code was sent");
                    }
                }
            } else {

                final TextView textViewSubtext1 = (TextView) findViewById(R.id.textViewConfirmSubtext_1);
                textViewSubtext1.setText("Request for a confirmation code or confirm with the code you already have.");
            }
        }

        imageViewBack = (ImageView) findViewById(R.id.image_view_back);
        imageViewBack.setOnClickListener(listenersForTheScreen);
        // Looked up again so the fields are set on the paths where extras are missing or carry no
        // email.
        username = (EditText) findViewById(R.id.editTextConfirmUserId);
        confCode = (EditText) findViewById(R.id.editTextConfirmCode);

        confirm = (TextView) findViewById(R.id.confirm_button);
        confirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendConfCode();
            }
        });

        reqCode = (TextView) findViewById(R.id.resend_confirm_req);
        reqCode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The connection is checked before the resend, so an offline device gets the
                // dialog instead of a failed request.
                if (CheckInternet.isInternetOn(SignUpConfirm.this)) {
                    reqConfCode();
                } else {
                    DialogConstant.showInternetNotWorking(SignUpConfirm.this);
                }

            }
        });
    }

    /**
     * Runs off the main thread. It builds a caching credentials provider for the identity pool,
     * links the user pool ID token as a login and fetches AWS session credentials. onPostExecute
     * stores them and fetches the user details again.
     */
    class AWSSessionToken extends AsyncTask<CognitoUserSession, Void, AWSSessionCredentials> {
        /**
         * Holds the first failure so onPostExecute can show its message. The retry's failure is
         * only logged.
         */
        private Exception exception;
        String identityId = "";

        @Override
        protected AWSSessionCredentials doInBackground(CognitoUserSession... csession) {
            CognitoCachingCredentialsProvider credentialsProvider = null;
            try {
                // Obtain the reference to the AWS Credentials
                credentialsProvider = new CognitoCachingCredentialsProvider(
                        SignUpConfirm.this,    /* get the context for the application */
                        getResources().getString(R.string.aws_federated_identity_id),    /* Identity Pool ID */
                        Regions.US_EAST_1           /* Region for your identity pool */
                );
                Map<String, String> logins = new HashMap<String, String>();


                // The login key is the provider id followed by the user pool id, and the value is
                // the JWT ID token. The same pair goes to CognitoSyncClientManager so that sync
                // uses the same identity.
                logins.put(getResources().getString(R.string.aws_login_provider_id) + getResources().getString(R.string.aws_user_pool_id), csession[0].getIdToken().getJWTToken());
                credentialsProvider.setLogins(logins);

                // adding logins to Cognito Sync
                CognitoSyncClientManager.addLogins(getResources().getString(R.string.aws_login_provider_id) + getResources().getString(R.string.aws_user_pool_id), csession[0].getIdToken().getJWTToken());

                return credentialsProvider.getCredentials();
            } catch (Exception e) {
                exception = e;
                Log.e("DRB", e.toString());
            }
            // One more try; when it fails as well, null goes to onPostExecute, which reports it.
            try {
                // If the constructor itself threw, credentialsProvider is still null here. The
                // retry then throws as well and is caught, so the result is null.
                return credentialsProvider.getCredentials();
            } catch (Exception retryFailure) {
                Log.e("DRB", retryFailure.toString());
                return null;
            }
        }

        @Override
        protected void onPostExecute(AWSSessionCredentials credentials) {

            // Without credentials the sign-in retry has failed, and the error is shown.
            if (credentials == null) {
                CustomProgressBar.hideProgressBar();
                // Shows the first failure's message, which was stored in exception.
                DialogConstant.showValidationMessage(SignUpConfirm.this, AppHelper.formatException(exception), false);
                return;
            }
            // The access key, secret key and session token are saved under separate preference
            // keys for later requests.
            DRBPreference.getInstance(SignUpConfirm.this).addValue(PreferenceKeys.ACCESS_KEY, credentials.getAWSAccessKeyId());
            DRBPreference.getInstance(SignUpConfirm.this).addValue(PreferenceKeys.SECRET_KEY, credentials.getAWSSecretKey());
            DRBPreference.getInstance(SignUpConfirm.this).addValue(PreferenceKeys.SESSION_TOKEN, credentials.getSessionToken());
            // Now that a session exists, the details request is repeated. On success
            // detailsHandler opens the profile screen.
            AppHelper.getPool().getUser(strEmail).getDetailsInBackground(detailsHandler);


        }

    }

    /**
     * Checks the username first and the code second, and shows one message for the first empty
     * field. Only then does it check the connection, show the progress bar and confirm the
     * sign-up. The true argument asks the pool to force alias creation, and the result goes to
     * confHandler.
     */
    private void sendConfCode() {

        // The value is trimmed, so a username made only of spaces counts as empty.
        strEmail = username.getText().toString().trim();
        final String confCode1 = confCode.getText().toString();


        if (strEmail == null || strEmail.length() < 1) {
            DialogConstant.showValidationMessage(SignUpConfirm.this, getResources().getString(R.string.val_enter_user_name), false);
        } else {
            if (confCode1 == null || confCode1.length() < 1) {
                DialogConstant.showValidationMessage(SignUpConfirm.this, getResources().getString(R.string.val_enter_conf_name), false);

            } else {
                if (CheckInternet.isInternetOn(SignUpConfirm.this)) {
                    CustomProgressBar.showProgressBar(SignUpConfirm.this, false);

                    AppHelper.getPool().getUser(strEmail).confirmSignUpInBackground(confCode1, true, confHandler);
                } else {
                    DialogConstant.showInternetNotWorking(SignUpConfirm.this);
                }


            }
        }
    }

    /**
     * Uses the same username check and connection check as sendConfCode, and the answer goes to
     * resendConfCodeHandler.
     */
    private void reqConfCode() {
        strEmail = username.getText().toString().trim();


        if (strEmail == null || strEmail.length() < 1) {
            DialogConstant.showValidationMessage(SignUpConfirm.this, getResources().getString(R.string.val_enter_user_name), false);
        } else {
            if (CheckInternet.isInternetOn(SignUpConfirm.this)) {
                CustomProgressBar.showProgressBar(this, false);
                AppHelper.getPool().getUser(strEmail).resendConfirmationCodeInBackground(resendConfCodeHandler);
            } else {
                DialogConstant.showInternetNotWorking(SignUpConfirm.this);
            }


        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result for the verification request code closes this screen and returns result code
        // 21 with an empty intent.
        if (requestCode == Constants.REQ_CODE_VERIFICATION) {
            setResult(21, new Intent());
            finish();
        }
    }

    /**
     * In registration mode it hides the progress bar and opens UpdateCustomerRecord with the email
     * and password. In login mode it keeps the progress bar shown and fetches the details, which
     * can lead into the sign-in chain.
     */
    GenericHandler confHandler = new GenericHandler() {
        @Override
        public void onSuccess() {
            if (comingFor.equals(IntentKeys.SIMPLE_REGISTRATION.getKey())) {
                CustomProgressBar.hideProgressBar();
                final Intent intent = new Intent(SignUpConfirm.this, UpdateCustomerRecord.class);
                intent.putExtra("source", "signup");
                intent.putExtra(PreferenceKeys.EMAIL.getKey(), strEmail);
                intent.putExtra(PreferenceKeys.PASSWORD.getKey(), strPassword);
                intent.putExtra(IntentKeys.COMING_FOR.getKey(), IntentKeys.SIMPLE_REGISTRATION.getKey());
                startActivity(intent);
                SignUpConfirm.this.finish();
            } else if (comingFor.equals(IntentKeys.LOGIN.getKey())) {
                AppHelper.getPool().getUser(strEmail).getDetailsInBackground(detailsHandler);
            }

        }

        @Override
        public void onFailure(Exception exception) {
            CustomProgressBar.hideProgressBar();

            DialogConstant.showValidationMessage(SignUpConfirm.this, AppHelper.formatException(exception), false);
        }
    };

    VerificationHandler resendConfCodeHandler = new VerificationHandler() {
        @Override
        public void onSuccess(CognitoUserCodeDeliveryDetails verificationCodeDeliveryMedium) {
            final TextView textViewTitle = (TextView) findViewById(R.id.textViewConfirmTitle);
            textViewTitle.setText("Confirm your account");
            confCode = (EditText) findViewById(R.id.editTextConfirmCode);
            confCode.requestFocus();
            CustomProgressBar.hideProgressBar();


            if (!comingFor.equals(IntentKeys.LOGIN.getKey())) {
                DialogConstant.showValidationMessage(SignUpConfirm.this, "Confirmation code sent. Code sent to "
                        + verificationCodeDeliveryMedium.getDestination() + " via "
                        + verificationCodeDeliveryMedium.getDeliveryMedium() + ".", false);

            }

        }

        @Override
        public void onFailure(Exception exception) {
            CustomProgressBar.hideProgressBar();
            // The SDK's formatted exception text is appended to a fixed prefix.
            DialogConstant.showValidationMessage(SignUpConfirm.this, "Confirmation code request has " +
                    "failed " + AppHelper.formatException(exception), false);


        }
    };

    GetDetailsHandler detailsHandler = new GetDetailsHandler() {
        @Override
        public void onSuccess(CognitoUserDetails cognitoUserDetails) {
            try {

                AppHelper.setUserDetails(cognitoUserDetails);

                Map<String, String> attr = cognitoUserDetails.getAttributes().getAttributes();
                Map<String, Object> currentStorage = new HashMap<>();
                Map<String, String> updateValue = new HashMap<>();
                updateValue.put(PreferenceKeys.EMAIL.getKey(), attr.get("email"));
                currentStorage.put("Customer", updateValue);

                CustomProgressBar.hideProgressBar();
                final Intent intent = new Intent(SignUpConfirm.this, UpdateCustomerRecord.class);
                intent.putExtra("source", "signup");
                intent.putExtra(PreferenceKeys.EMAIL.getKey(), strEmail);
                intent.putExtra(PreferenceKeys.PASSWORD.getKey(), strPassword);
                intent.putExtra(IntentKeys.COMING_FOR.getKey(), IntentKeys.SIMPLE_REGISTRATION.getKey());
                startActivity(intent);
                SignUpConfirm.this.finish();
            } catch (Exception e) {
                Log.e("DRB", e.toString());
            }
        }

        @Override
        public void onFailure(Exception exception) {

            // A not-authorized error means there is no usable session. getSessionInBackground then
            // drives authenticationHandler, whose success path comes back here through
            // AWSSessionToken.
            if (exception instanceof CognitoNotAuthorizedException) {
                AppHelper.getPool().getUser(strEmail).getSessionInBackground(authenticationHandler);

            } else {
                CustomProgressBar.hideProgressBar();
                // Other errors show AppHelper's error code text, using true for the dialog flag
                // instead of the false used elsewhere on this screen.
                DialogConstant.showValidationMessage(SignUpConfirm.this, AppHelper.getErrorCode(exception), true);
            }
        }
    };

    private ForgotPasswordContinuation forgotPasswordContinuation;
    private NewPasswordContinuation newPasswordContinuation;
    private MultiFactorAuthenticationContinuation multiFactorAuthenticationContinuation;

    /**
     * Callbacks for the sign-in started by detailsHandler. Success leads on to the credentials
     * task, a missing password leaves the sign-in waiting, and failure shows a fixed message.
     */
    AuthenticationHandler authenticationHandler = new AuthenticationHandler() {
        @Override
        public void onSuccess(CognitoUserSession cognitoUserSession, CognitoDevice device) {
            // The session and device are recorded in AppHelper before the credentials task uses
            // the session.
            AppHelper.setCurrSession(cognitoUserSession);
            AppHelper.newDevice(device);
            // getting the session for AWS credentials
            new AWSSessionToken().execute(cognitoUserSession);
        }

        @Override
        public void getAuthenticationDetails(AuthenticationContinuation authenticationContinuation, String userId) {
            // Changes the JVM's default locale for the whole app process, not only for this
            // sign-in.
            Locale.setDefault(Locale.US);

            getUserAuthentication(authenticationContinuation, userId);
        }

        @Override
        public void getMFACode(final MultiFactorAuthenticationContinuation continuation) {
            // mfaAuth only stores the continuation, so the sign-in stays waiting for an MFA code
            // with the progress bar hidden.
            CustomProgressBar.hideProgressBar();
            mfaAuth(continuation);
        }

        @Override
        public void onFailure(Exception exception) {
            CustomProgressBar.hideProgressBar();

            DialogConstant.showValidationMessage(SignUpConfirm.this, "Sign-in failed", false);

        }

        @Override
        public void authenticationChallenge(ChallengeContinuation continuation) {

            // Only the new-password challenge is handled: its continuation is kept and its current
            // and required attributes go to AppHelper. Any other challenge name is ignored.
            if ("NEW_PASSWORD_REQUIRED".equals(continuation.getChallengeName())) {

                newPasswordContinuation = (NewPasswordContinuation) continuation;
                AppHelper.setUserAttributeForDisplayFirstLogIn(newPasswordContinuation.getCurrentUserAttributes(),
                        newPasswordContinuation.getRequiredAttributes());
                CustomProgressBar.hideProgressBar();


            }

        }
    };

    private void mfaAuth(final MultiFactorAuthenticationContinuation continuation) {
        multiFactorAuthenticationContinuation = continuation;

    }

    /**
     * The user id from the SDK replaces strEmail and is also set in AppHelper. With no password
     * the method returns without calling continueTask, so the sign-in is not resumed. Otherwise
     * the credentials are sent with no validation data, and the SDK answers through onSuccess,
     * onFailure or a challenge.
     */
    private void getUserAuthentication(AuthenticationContinuation continuation, String username) {
        if (username != null) {
            this.strEmail = username;
            AppHelper.setUser(strEmail);
        }
        if(strPassword == null) {
            return;
        }

        AuthenticationDetails authenticationDetails = new AuthenticationDetails(this.strEmail,
                strPassword, null);
        continuation.setAuthenticationDetails(authenticationDetails);
        continuation.continueTask();
    }
}
