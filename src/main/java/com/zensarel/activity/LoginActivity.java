/*
 * Runs the sign-in screen for three routes: email and password against a Cognito user pool,
 * Facebook login and Google sign-in. Every route ends the same way: temporary AWS credentials are
 * fetched, their access key, secret key and session token are stored in DRBPreference, and the
 * customer dataset is opened through CognitoSyncClientManager. With enough local records, the
 * first five are copied into preferences and MenuScreen opens. Otherwise the dataset is
 * synchronized, and the shared sync callback either copies the records or sends the user to a
 * profile-completion screen. The string field signInFrom carries the active route through all of
 * these asynchronous callbacks and also decides whether onResume signs the user out.
 */
package com.zensarel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.amazonaws.auth.AWSSessionCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.SyncConflict;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.NewPasswordContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GetDetailsHandler;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotConfirmedException;
import com.zensarel.R;
import com.zensarel.cognito.AppHelper;
import com.zensarel.cognito.CognitoSyncClientManager;
import com.zensarel.cognito.SignUpConfirm;
import com.zensarel.data.preference.DRBDataSet;
import com.zensarel.data.preference.DRBPreference;
import com.zensarel.data.preference.DRBRememberMePreference;
import com.zensarel.data.preference.PreferenceKeys;
import com.zensarel.utility.ActivityUtils;
import com.zensarel.utility.CheckInternet;
import com.zensarel.utility.CustomProgressBar;
import com.zensarel.utility.DialogConstant;
import com.zensarel.utility.HTTPKeys;
import com.zensarel.utility.HelperMethods;
import com.zensarel.utility.IntentKeys;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/*
 * AppCompatActivity Class
 * LoginActivity
 * The class will take care of logging in to the App
 * with email and password, Facebook or Google
 * Preference is handled for remember me option
 */

public class LoginActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {

    private PendingAction pendingAction = PendingAction.NONE;
    private TextView loginButton, signUpButton, loginWithFacebook, loginWithGoogle;
    private EditText email, password;
    private CheckBox remember_me;
    /**
     * Request code sent with the Google sign-in intent. onActivityResult matches it to separate
     * the Google result from the results it forwards to the Facebook callback manager.
     */
    private static final int RC_SIGN_IN = 9001;  //Google Callback
    private GoogleApiClient mGoogleApiClient;
    private AccessToken accessToken;
    private CallbackManager callbackManager;
    private TextView forgotPassword;
    private com.facebook.AccessTokenTracker mFacebookAccessTokenTracker;
    /**
     * Holds the password from remember-me storage after setPreference and the typed password after
     * signInUser. After a successful simple sign-in it is written to preferences, and it is passed
     * to the confirmation and profile screens.
     */
    private String strPassword;
    /**
     * Email used as the user pool user name. signInUser lower-cases its domain before use, and
     * getUserAuthentication may replace it with the id supplied by Cognito.
     */
    private  String username;
    private  NewPasswordContinuation newPasswordContinuation;
    private  MultiFactorAuthenticationContinuation multiFactorAuthenticationContinuation;
    /**
     * Remember-me state kept as the text "true" or "false", not as a boolean. addRememberMeValue
     * and setPreference both compare it with equals("true").
     */
    private String strRemember = "false";
    private ForgotPasswordContinuation forgotPasswordContinuation;
    //Facebook
    private String fbUserName = "";
    private String fbUniqueId = "";
    private String fbGender = "";
    private String fbEmail = "";
    private String fbProfileImg = "";
    private String fbFirstName = "";
    private String fbLastName = "";
    private String fbAge = "";
    private String fbAccessToken = "";
    //Google
    private String googleUserName = "";
    private String googleUniqueId = "";
    private String googleGender = "";
    private String googleEmail = "";
    private String googleProfileImage = "";
    private String googleFirstName = "";
    private String googleLastName = "";
    private String googleAge = "";
    private String googleAccessToken = "";

    /**
     * Active route: "SIMPLE", "FACEBOOK", "GOOGLE", or empty when no sign-in is running or one has
     * just finished. The sync callback branches on it, and onResume signs out only when it is
     * empty or "SIMPLE".
     */
    private String signInFrom = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews must run before setPreference, because setPreference writes into the email,
        // password and checkbox views. setUpGoogle must run before the Google button can be used,
        // since the click handler needs mGoogleApiClient.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initViews();
        setPreference();
        setUpFacebook();
        setUpGoogle();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so its custom fonts apply to every view this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
    private  void setPreference(){
       // Reads the three remember-me values. The fields are prefilled only when the stored flag is
       // exactly "true". Checking the box here also fires the listener installed in initViews,
       // which keeps strRemember at "true".
       username =  DRBRememberMePreference.getInstance(this).getValue(PreferenceKeys.USERNAME);
        strPassword = DRBRememberMePreference.getInstance(this).getValue(PreferenceKeys.PASSWORD);
        strRemember = DRBRememberMePreference.getInstance(this).getValue(PreferenceKeys.REMEMBER_ME);

        if (strRemember.equals("true")){
            email.setText(username);
            password.setText(strPassword);
            remember_me.setChecked(true);
        }
    }
    private void initViews() {
        loginButton = (TextView) findViewById(R.id.login_button);
        loginButton.setOnClickListener(listenersForTheScreen);
        loginWithFacebook = (TextView) findViewById(R.id.login_facebook_button);
        loginWithFacebook.setOnClickListener(listenersForTheScreen);
        loginWithGoogle = (TextView) findViewById(R.id.login_google_button);
        loginWithGoogle.setOnClickListener(listenersForTheScreen);
        signUpButton = (TextView) findViewById(R.id.register_here);
        signUpButton.setOnClickListener(listenersForTheScreen);
        email = (EditText) findViewById(R.id.email);
        password = (EditText) findViewById(R.id.password);
        remember_me = (CheckBox) findViewById(R.id.remember_me);
        forgotPassword = (TextView) findViewById(R.id.forgot_password);
        forgotPassword.setOnClickListener(listenersForTheScreen);

        // Keeps strRemember in step with the checkbox. b + "" turns the boolean into "true" or
        // "false".
        remember_me.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                strRemember = b + "";

            }
        });
    }

    /*
     * View Click Listener
     */
    View.OnClickListener listenersForTheScreen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Sends each click to its action by view id. Ids that are not listed are ignored.
            switch (v.getId()) {
                case R.id.login_button:
                    signInUser();
                    break;

                case R.id.register_here:
                    Intent intent = new Intent(LoginActivity.this, NewSignUpActivity.class);
                    // COMING_FOR tells NewSignUpActivity that this is a plain email registration,
                    // not a social one.
                    intent.putExtra(IntentKeys.COMING_FOR.getKey(), IntentKeys.SIMPLE_REGISTRATION.getKey());
                    startActivity(intent);
                    break;

                case R.id.login_facebook_button:
                    if (CheckInternet.isInternetOn(LoginActivity.this)) {
                        CustomProgressBar.showProgressBar(LoginActivity.this);
                        // signInFrom is set before the login starts so the later sync callback
                        // takes the Facebook branch. Because it is not empty, onResume also skips
                        // its sign-out when the Facebook screen returns here.
                        signInFrom = "FACEBOOK";
                        // Logging out first drops any current Facebook token. Each tap therefore
                        // runs a fresh login, and the token handed to Cognito comes from this
                        // attempt.
                        LoginManager.getInstance().logOut();
                        // The result comes back through onActivityResult, which passes it to
                        // callbackManager and so to the FacebookCallback registered in
                        // setUpFacebook.
                        LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this, Arrays.asList("public_profile", "email", "user_friends"));
                    } else {
                        DialogConstant.showInternetNotWorking(LoginActivity.this);
                    }
                    break;

                case R.id.login_google_button:
                    if (CheckInternet.isInternetOn(LoginActivity.this)) {
                        CustomProgressBar.showProgressBar(LoginActivity.this);
                        // Set before launching the Google screen, so that onResume, which runs
                        // when that screen closes, keeps the session in progress.
                        signInFrom = "GOOGLE";
                        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                        // The result arrives in onActivityResult under RC_SIGN_IN.
                        startActivityForResult(signInIntent, RC_SIGN_IN);
                    } else {
                        DialogConstant.showInternetNotWorking(LoginActivity.this);
                    }
                    break;

                case R.id.forgot_password:
                    Intent forgotIntent = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
                    startActivity(forgotIntent);
                    break;
            }
        }
    };

    /*
     * Function to validate and sign in the user
     * Can give remember me option
     */
    private void signInUser() {
        // Checks run in order and stop at the first failure: empty email, then checkEmailManually
        // returning true, then isEmailValid returning false. The last two show the same "not
        // valid" message.
        username = email.getText().toString();
        if (username.equals("")) {
            DialogConstant.showValidationMessage(LoginActivity.this, getResources().getString(R.string.val_email), false);
            return;
        }else if (HelperMethods.checkEmailManually(username)){
            DialogConstant.showValidationMessage(LoginActivity.this, getResources().getString(R.string.val_email_not_valid), false);
            return;
        } else if (!HelperMethods.isEmailValid(username)) {
            DialogConstant.showValidationMessage(LoginActivity.this, getResources().getString(R.string.val_email_not_valid), false);
            return;
        }

        String temp = username.split("@")[0];   //get the username from the email
        String domain = username.split("@")[1]; //get the domain from the email
        domain = domain.toLowerCase();
        username = temp+ "@"+domain;

        strPassword = password.getText().toString();
        // Rejects an empty password before any network call is made.
        if (strPassword == null || strPassword.length() < 1) {
            DialogConstant.showValidationMessage(LoginActivity.this, getResources().getString(R.string.val_password), false);
            return;
        }
        // The current user is recorded in AppHelper before the session request. onResume later
        // reads it back through getCurrUser to sign that user out.
        AppHelper.setUser(username);
        signInFrom = "SIMPLE";
        if (CheckInternet.isInternetOn(LoginActivity.this)) {
            // The progress bar stays up through authentication, credential fetch and sync. Each
            // terminal branch further down hides it.
            CustomProgressBar.showProgressBar(LoginActivity.this, false);
            try {
                // getSessionInBackground drives authenticationHandler: getAuthenticationDetails
                // supplies the password, and onSuccess starts AWSSessionToken. If the first call
                // throws, AppHelper is initialized with the application context and the call is
                // repeated once. An exception from the repeat is not caught here.
                AppHelper.getPool().getUser(username).getSessionInBackground(authenticationHandler);
            } catch (Exception e) {
                AppHelper.init(getApplicationContext());
                AppHelper.getPool().getUser(username).getSessionInBackground(authenticationHandler);
            }
        } else {
            DialogConstant.showInternetNotWorking(LoginActivity.this);
        }
    }

    /*
     * Function to Save values in Preference
     * When Remember me is true
     */
    private void addRememberMeValue() {
        // Acts only for the email and password route. With the box checked, the username, password
        // and flag are stored for the next setPreference. With it unchecked, username and password
        // are overwritten with empty strings and the flag is saved as "false", so the fields are
        // not prefilled next time.
        if(signInFrom.equals("SIMPLE")){
            if (strRemember.equals("true")) {
                DRBRememberMePreference.getInstance(this).addValue(PreferenceKeys.PASSWORD, strPassword);
                DRBRememberMePreference.getInstance(this).addValue(PreferenceKeys.USERNAME, username);
                DRBRememberMePreference.getInstance(this).addValue(PreferenceKeys.REMEMBER_ME, strRemember);
            } else {
                DRBRememberMePreference.getInstance(this).addValue(PreferenceKeys.PASSWORD, "");
                DRBRememberMePreference.getInstance(this).addValue(PreferenceKeys.USERNAME, "");
                DRBRememberMePreference.getInstance(this).addValue(PreferenceKeys.REMEMBER_ME, strRemember);

            }
        }
    }

    private void mfaAuth(MultiFactorAuthenticationContinuation continuation) {
        multiFactorAuthenticationContinuation = continuation;
    }
    /**
     * Called by the SDK through authenticationHandler.getAuthenticationDetails while the session
     * request from signInUser is running.
     */
    private  void getUserAuthentication(AuthenticationContinuation continuation, String username){
        // A null id from the SDK keeps the username already normalized by signInUser.
        if(username != null){
            this.username = username;
            AppHelper.setUser(username);
        }
        if (this.password == null ){
            email.setText(username);
            this.strPassword = password.getText().toString();
            if(this.password == null){
                return;
            }
            if(strPassword.length() < 1){
                return;
            }
        }

        // The user name and the password captured in signInUser are handed to the continuation.
        // continueTask makes the SDK call onSuccess, getMFACode, authenticationChallenge or
        // onFailure on authenticationHandler next.
        AuthenticationDetails authenticationDetails = new AuthenticationDetails(this.username, strPassword, null);
        continuation.setAuthenticationDetails(authenticationDetails);
        continuation.continueTask();
    }
    /*
    Set up Google Login
     */
    private void setUpGoogle() {
        // DEFAULT_SIGN_IN gives the account id and basic profile. requestEmail is needed so
        // acct.getEmail returns the address passed on to the profile screen.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // enableAutoManage ties connecting and disconnecting the client to this activity's
        // lifecycle. Connection errors are reported to onConnectionFailed on this activity.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

    }



    /*
    Set up Facebook Login
     */
    private void setUpFacebook() {
        //Facebook login
        mFacebookAccessTokenTracker = new com.facebook.AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken newAccessToken) {

            }
        };
        // The callback manager must exist before registerCallback. onActivityResult forwards every
        // result to it so the FacebookCallback below runs.
        callbackManager = CallbackManager.Factory.create();
        accessToken = AccessToken.getCurrentAccessToken();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        try {
                            handlePendingAction();
                            // The raw token text is kept in the field. The AccessToken object
                            // itself goes to setFacebookSession once the profile request returns.
                            fbAccessToken = loginResult.getAccessToken().getToken();

                            // The /me request runs asynchronously. onSuccess returns right after
                            // executeAsync with the progress bar still showing, and the flow
                            // resumes in onCompleted.
                            GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(JSONObject object, GraphResponse response) {
                                    try {
                                        // Each attribute is copied only when present. Missing ones
                                        // keep their earlier value, which is "" unless an earlier
                                        // sign-in filled them.
                                        if (object.has("name")) {
                                            fbUserName = object.getString("name");
                                        }
                                        if (object.has("email")) {
                                            fbEmail = object.getString("email");
                                        }
                                        if (object.has("id")) {
                                            fbUniqueId = object.getString("id");
                                        }
                                        if (object.has("gender")) {
                                            fbGender = object.getString("gender");
                                        }
                                        if (object.has("first_name")) {
                                            fbFirstName = object.getString("first_name");
                                        }
                                        if (object.has("last_name")) {
                                            fbLastName = object.getString("last_name");
                                        }
                                        if (object.has("age")) {
                                            fbAge = object.getString("age");
                                        }

                                        // Cognito is contacted only after the profile fields are
                                        // filled, because the sync callback may need the first
                                        // name, last name and email to open UpdateCustomerRecord.
                                        setFacebookSession(loginResult.getAccessToken());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        CustomProgressBar.hideProgressBar();
                                        DialogConstant.showErrorMessageHTTP(LoginActivity.this, HTTPKeys.RETROFIT_FAILURE);
                                    }

                                }
                            });
                            Bundle parameters = new Bundle();
                            // The fields parameter chooses which profile attributes the Graph API
                            // returns for this request.
                            parameters.putString("fields", "id, name, email, gender, birthday,first_name, last_name, link,location,locale,verified,updated_time");
                            request.setParameters(parameters);
                            request.executeAsync();

                        } catch (Exception e) {
                            CustomProgressBar.hideProgressBar();
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onCancel() {
                        // A cancelled Facebook login only hides the progress bar here, leaving the
                        // user on this screen.
                        CustomProgressBar.hideProgressBar();
                        if (pendingAction != PendingAction.NONE) {
                            showAlert();
                            pendingAction = PendingAction.NONE;
                        }

                    }

                    @Override
                    public void onError(FacebookException error) {
                        if (pendingAction != PendingAction.NONE
                                && error instanceof FacebookAuthorizationException) {
                            showAlert();
                            pendingAction = PendingAction.NONE;
                        }
                        // An authorization error while a token is still current logs Facebook out,
                        // so the next attempt starts without that token.
                        if (error instanceof FacebookAuthorizationException) {
                            if (AccessToken.getCurrentAccessToken() != null) {
                                CustomProgressBar.hideProgressBar();
                                LoginManager.getInstance().logOut();
                            }
                        }

                        // Every error path hides the progress bar, whether or not one of the
                        // branches above ran.
                        CustomProgressBar.hideProgressBar();
                    }


                    private void showAlert() {
                        CustomProgressBar.hideProgressBar();
                        DialogConstant.showValidationMessage(LoginActivity.this, getResources().getString(R.string.facebook_cancelled));
                    }
                });
    }

    /*
     * This will be called from the on success on facebook call.
     * The function will set the Facebook login values in Cognito
     */

    private void setFacebookSession(AccessToken accessToken) {
        // The token and its type are stored for later screens. The token is registered with
        // CognitoSyncClientManager under the Facebook provider key, so the credential fetch in
        // AWSFacebookSessionToken uses this Facebook identity.
        DRBPreference.getInstance(this).addValue(PreferenceKeys.ACCESS_TOKEN, accessToken.getToken());
        DRBPreference.getInstance(this).addValue(PreferenceKeys.TOKEN_TYPE, PreferenceKeys.FACEBOOK.getKey());
        CognitoSyncClientManager.addLogins("graph.facebook.com", accessToken.getToken());
        new AWSFacebookSessionToken().execute();

    }

    /**
     * Fetches AWS credentials for the Facebook login off the UI thread. doInBackground returns
     * null on any exception, and onPostExecute, on the UI thread, turns null into the generic
     * error.
     */
    class AWSFacebookSessionToken extends AsyncTask<Void, Void, AWSSessionCredentials> {
        private Exception exception;
        String identityId = "";

        protected AWSSessionCredentials doInBackground(Void... voids) {
            try {
                // Uses the shared static credentials provider, which already carries the login
                // added in setFacebookSession.
                return CognitoSyncClientManager.credentialsProvider.getCredentials();
            } catch (Exception e) {
                this.exception = e;
                Log.e("DRB", e.toString());
                return null;
            }
        }

        /*
         * On Post Execute get the session token from AWS
         */
        protected void onPostExecute(AWSSessionCredentials credentials) {
            if (credentials == null) {
                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(LoginActivity.this, HTTPKeys.RETROFIT_FAILURE);
                return;
            }
            // The three credential parts are stored separately in DRBPreference under their own
            // keys.
            DRBPreference.getInstance(LoginActivity.this).addValue(PreferenceKeys.ACCESS_KEY, credentials.getAWSAccessKeyId());
            DRBPreference.getInstance(LoginActivity.this).addValue(PreferenceKeys.SECRET_KEY, credentials.getAWSSecretKey());
            DRBPreference.getInstance(LoginActivity.this).addValue(PreferenceKeys.SESSION_TOKEN, credentials.getSessionToken());

            // getAllRecords reads the locally cached dataset. Five or more cached records are
            // treated as a complete customer profile. Anything less, including an empty dataset,
            // leads to synchronize at the end, and the shared sync callback then decides using
            // signInFrom.
            Dataset dataset = CognitoSyncClientManager.getInstance().openOrCreateDataset(DRBDataSet.CUSTOMER.getKey());
            List<Record> records = dataset.getAllRecords();
            if (records.size() > 0) {
                try {
                    if (records.size() >= 5) {
                        CustomProgressBar.hideProgressBar();
                        // Clearing signInFrom marks this sign-in as finished, so a later onResume
                        // of this screen signs out and wipes the sync data.
                        signInFrom = "";
                        // Only the first five records are copied, each under its own record key,
                        // in the order getAllRecords returns them. A record beyond the fifth is
                        // not stored.
                        DRBPreference.getInstance(LoginActivity.this).addValue(records.get(0).getKey(), records.get(0).getValue());
                        DRBPreference.getInstance(LoginActivity.this).addValue(records.get(1).getKey(), records.get(1).getValue());
                        DRBPreference.getInstance(LoginActivity.this).addValue(records.get(2).getKey(), records.get(2).getValue());
                        DRBPreference.getInstance(LoginActivity.this).addValue(records.get(3).getKey(), records.get(3).getValue());
                        DRBPreference.getInstance(LoginActivity.this).addValue(records.get(4).getKey(), records.get(4).getValue());
                        ActivityUtils.getInstance().invokeActivity(LoginActivity.this, MenuScreen.class, true);
                        return;
                    }
                } catch (Exception e) {
                    Log.e("DRB", e.toString());
                }
            }
            dataset.synchronize(sync);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // On the first onResume after onCreate, signInFrom is empty, so the current pool user
            // is signed out and the sync data wiped whenever the device is online. While a
            // Facebook or Google login is in progress, signInFrom names that route, so returning
            // from its screen does not wipe the session being built.
            if (signInFrom.equals("") || signInFrom.equals("SIMPLE")) {
                if (CheckInternet.isInternetOn(LoginActivity.this)) {
                    username = AppHelper.getCurrUser();
                    AppHelper.getPool().getUser(username).signOut();
                    // Wiping removes the cached dataset records, so a later sign-in cannot reuse
                    // the previous user's customer records from the local cache.
                    CognitoSyncClientManager.getInstance().wipeData();
                }
            }
        } catch (Exception e) {
            Log.e("DRB", e.toString());
        }

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Google Play services connection failures only show a message. No sign-in is attempted.
        DialogConstant.showValidationMessage(LoginActivity.this, getResources().getString(R.string.val_google_log_in_failed));
    }

    enum PendingAction {
        NONE,
    }

    private void handlePendingAction() {
        PendingAction previouslyPendingAction = pendingAction;
        pendingAction = PendingAction.NONE;

        switch (previouslyPendingAction) {
            case NONE:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.v("onActivityResult", "resultCode   " + resultCode);
        // A successful Google result is handled here and a cancelled one hides the progress bar
        // and explains why. Any other result code for RC_SIGN_IN is only forwarded below.
        if (requestCode == RC_SIGN_IN && resultCode == RESULT_OK) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        } else if(requestCode == RC_SIGN_IN && resultCode == RESULT_CANCELED){
            CustomProgressBar.hideProgressBar();
            DialogConstant.showValidationMessage(LoginActivity.this, getResources().getString(R.string.val_google_log_in_cancelled));

        }
        // Every result, Google's included, is also passed to callbackManager. This is the only
        // path by which the Facebook login result reaches its FacebookCallback.
        if (callbackManager != null)
            callbackManager.onActivityResult(requestCode, resultCode, data);
        else{
            Log.v("DRB", "  CALL BACK MANAGER IS NULL ");
            CustomProgressBar.hideProgressBar();
        }
    }


    /*
     * Function will provide a call back from google
     */

    private void handleSignInResult(GoogleSignInResult result) {
        try {
            // On success the names, email and id are copied from the account, and the photo URL
            // only when the account has one. The account is then passed to AWSGoogleSessionToken.
            // A failed result hides the progress bar and shows the Google failure message.
            if (result.isSuccess()) {
                GoogleSignInAccount acct = result.getSignInAccount();
                if (acct != null) {
                    googleFirstName = acct.getGivenName();
                    googleLastName = acct.getFamilyName();
                    googleEmail = acct.getEmail();
                    googleUniqueId = acct.getId();
                    if(acct.getPhotoUrl() != null){
                        googleProfileImage = acct.getPhotoUrl().toString();
                    }
                    new AWSGoogleSessionToken().execute(acct);
                }else {
                    Log.v("DRB", "No photo URL Present ");
                }
            } else {
                CustomProgressBar.hideProgressBar();
                DialogConstant.showValidationMessage(LoginActivity.this, getResources().getString(R.string.val_google_log_in_failed));
            }
        }catch (Exception e){
            Log.e("DRB",e.toString());
        }
    }

    /**
     * Runs the Google-to-AWS exchange off the UI thread, because both GoogleAuthUtil.getToken and
     * the credential fetch are blocking network calls. Any exception makes doInBackground return
     * null.
     */
    class AWSGoogleSessionToken extends AsyncTask<GoogleSignInAccount, Void, AWSSessionCredentials> {
        private Exception exception;
        String identityId = "";

        protected AWSSessionCredentials doInBackground(GoogleSignInAccount... acct) {
            try {
                // The scope is built by joining two string resources. The token returned is
                // stored, then registered with CognitoSyncClientManager under the Google provider
                // name so the credential fetch that follows uses this identity.
                String accessToken = GoogleAuthUtil.getToken(getApplicationContext(), acct[0].getAccount().name,
                        getResources().getString(R.string.google_audience) + getResources().getString(R.string.google_web_client_id));
                DRBPreference.getInstance(LoginActivity.this).addValue(PreferenceKeys.ACCESS_TOKEN, accessToken);
                DRBPreference.getInstance(LoginActivity.this).addValue(PreferenceKeys.TOKEN_TYPE, PreferenceKeys.GOOGLE.getKey());
                CognitoSyncClientManager.addLogins(getResources().getString(R.string.google_provider_name), accessToken);
                return CognitoSyncClientManager.credentialsProvider.getCredentials();
            } catch (Exception e) {
                this.exception = e;
                Log.e("DRB", this.exception.toString());
                return null;
            }
        }

        /*
         * On Post Execute get the session token from AWS
         * Get a session keys
         * Call the AWS Dataset to get the changes
         * If records = 5 then simple update
         * Otherwise synchronize, and the sync callback asks the customer for more data if needed
         */
        protected void onPostExecute(AWSSessionCredentials credentials) {
            // A null result means either the token request or the credential fetch failed. Both
            // end with the Google failure message.
            if (credentials == null) {
                CustomProgressBar.hideProgressBar();
                DialogConstant.showValidationMessage(LoginActivity.this, getResources().getString(R.string.val_google_log_in_failed));
                return;
            }
            DRBPreference.getInstance(LoginActivity.this).addValue(PreferenceKeys.ACCESS_KEY, credentials.getAWSAccessKeyId());
            DRBPreference.getInstance(LoginActivity.this).addValue(PreferenceKeys.SECRET_KEY, credentials.getAWSSecretKey());
            DRBPreference.getInstance(LoginActivity.this).addValue(PreferenceKeys.SESSION_TOKEN, credentials.getSessionToken());
            // The sync client is initialized with the application context before the customer
            // dataset is opened.
            CognitoSyncClientManager.init(getApplicationContext());
            Dataset dataset = CognitoSyncClientManager.getInstance().openOrCreateDataset(DRBDataSet.CUSTOMER.getKey());
            List<Record> records = dataset.getAllRecords();
            // Unlike the other routes, this copy runs only when exactly five records are cached.
            // For example, with six cached records the flow goes to synchronize, and the sync
            // callback, seeing at least five, then copies the first five.
            if (records.size() > 0 && records.size() == 5) {
                signInFrom = "";
                CustomProgressBar.hideProgressBar();
                DRBPreference.getInstance(LoginActivity.this).addValue(records.get(0).getKey(), records.get(0).getValue());
                DRBPreference.getInstance(LoginActivity.this).addValue(records.get(1).getKey(), records.get(1).getValue());
                DRBPreference.getInstance(LoginActivity.this).addValue(records.get(2).getKey(), records.get(2).getValue());
                DRBPreference.getInstance(LoginActivity.this).addValue(records.get(3).getKey(), records.get(3).getValue());
                DRBPreference.getInstance(LoginActivity.this).addValue(records.get(4).getKey(), records.get(4).getValue());
                ActivityUtils.getInstance().invokeActivity(LoginActivity.this, MenuScreen.class, true);
            } else {
                dataset.synchronize(sync);
            }
        }
    }

    /**
     * Shared completion handler for dataset synchronization on all three routes. It relies on
     * signInFrom and on the profile or credential fields set earlier, because synchronize passes
     * it nothing else about the route.
     */
    Dataset.SyncCallback sync = new Dataset.SyncCallback() {
        @Override
        public void onSuccess(final Dataset dataset, List<Record> records) {
            // Between one and four records means an incomplete profile. A social route opens
            // UpdateCustomerRecord with the provider's names and email marked as social
            // registration. The email route first fetches user details through detailsHandler.
            if (records.size() > 0) {
                if (records.size() < 5) {
                            if (signInFrom.equals("FACEBOOK")) {
                                CustomProgressBar.hideProgressBar();
                                signInFrom = "";
                                Intent intent = new Intent(LoginActivity.this, UpdateCustomerRecord.class);
                                intent.putExtra(PreferenceKeys.FIRST_NAME.getKey(), fbFirstName);
                                intent.putExtra(PreferenceKeys.LAST_NAME.getKey(), fbLastName);
                                intent.putExtra(PreferenceKeys.EMAIL.getKey(), fbEmail);
                                intent.putExtra(IntentKeys.COMING_FOR.getKey(), IntentKeys.SOCIAL_REGISTRATION.getKey());
                                startActivity(intent);
                            } else if (signInFrom.equals("GOOGLE")) {
                                signInFrom = "";
                                CustomProgressBar.hideProgressBar();
                                Intent intent = new Intent(LoginActivity.this, UpdateCustomerRecord.class);
                                intent.putExtra(PreferenceKeys.FIRST_NAME.getKey(), googleFirstName);
                                intent.putExtra(PreferenceKeys.LAST_NAME.getKey(), googleLastName);
                                intent.putExtra(PreferenceKeys.EMAIL.getKey(), googleEmail);
                                intent.putExtra(IntentKeys.COMING_FOR.getKey(), IntentKeys.SOCIAL_REGISTRATION.getKey());
                                startActivity(intent);
                            } else if(signInFrom.equals("SIMPLE")){
                                CognitoUser user = AppHelper.getPool().getUser(username);
                                user.getDetailsInBackground(detailsHandler);
                            }

                } else {
                    // A complete profile, five or more records, stores the remember-me values, the
                    // username and password, and the first five records, then opens MenuScreen.
                    CustomProgressBar.hideProgressBar();
                    addRememberMeValue();
                    DRBPreference.getInstance(LoginActivity.this).addValue(PreferenceKeys.PASSWORD, strPassword);
                    DRBPreference.getInstance(LoginActivity.this).addValue(PreferenceKeys.USERNAME, username);
                    DRBPreference.getInstance(LoginActivity.this).addValue(records.get(0).getKey(), records.get(0).getValue());
                    DRBPreference.getInstance(LoginActivity.this).addValue(records.get(1).getKey(), records.get(1).getValue());
                    DRBPreference.getInstance(LoginActivity.this).addValue(records.get(2).getKey(), records.get(2).getValue());
                    DRBPreference.getInstance(LoginActivity.this).addValue(records.get(3).getKey(), records.get(3).getValue());
                    DRBPreference.getInstance(LoginActivity.this).addValue(records.get(4).getKey(), records.get(4).getValue());
                    ActivityUtils.getInstance().invokeActivity(LoginActivity.this, MenuScreen.class, true);
                }

            } else {
                    // An empty dataset is handled exactly like an incomplete one: the social
                    // routes open the profile screen and the email route fetches user details.
                    if (signInFrom.equals("FACEBOOK")) {
                        CustomProgressBar.hideProgressBar();
                        signInFrom = "";
                        Intent intent = new Intent(LoginActivity.this, UpdateCustomerRecord.class);
                        intent.putExtra(PreferenceKeys.FIRST_NAME.getKey(), fbFirstName);
                        intent.putExtra(PreferenceKeys.LAST_NAME.getKey(), fbLastName);
                        intent.putExtra(PreferenceKeys.EMAIL.getKey(), fbEmail);
                        intent.putExtra(IntentKeys.COMING_FOR.getKey(), IntentKeys.SOCIAL_REGISTRATION.getKey());
                        startActivity(intent);

                    } else if (signInFrom.equals("GOOGLE")) {
                        signInFrom = "";
                        CustomProgressBar.hideProgressBar();
                        Intent intent = new Intent(LoginActivity.this, UpdateCustomerRecord.class);
                        intent.putExtra(PreferenceKeys.FIRST_NAME.getKey(), googleFirstName);
                        intent.putExtra(PreferenceKeys.LAST_NAME.getKey(), googleLastName);
                        intent.putExtra(PreferenceKeys.EMAIL.getKey(), googleEmail);
                        intent.putExtra(IntentKeys.COMING_FOR.getKey(), IntentKeys.SOCIAL_REGISTRATION.getKey());
                        startActivity(intent);

                    } else if (signInFrom.equals("SIMPLE")) {
                        CognitoUser user = AppHelper.getPool().getUser(username);
                        user.getDetailsInBackground(detailsHandler);
                    }
            }
        }

        @Override
        public boolean onConflict(final Dataset dataset, final List<SyncConflict> conflicts) {
            LoginActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    List<Record> resolvedRecords = new ArrayList<Record>();

                    // Local records win every conflict
                    for (SyncConflict conflict : conflicts) {
                        resolvedRecords.add(conflict.getLocalRecord());
                    }

                    dataset.resolve(resolvedRecords);
                    CustomProgressBar.hideProgressBar();
                }
            });
            return true;
        }

        @Override
        public boolean onDatasetDeleted(Dataset dataset, String s) {
            return false;
        }

        @Override
        public boolean onDatasetsMerged(Dataset dataset, List<String> list) {
            return false;
        }

        @Override
        public void onFailure(final DataStorageException dse) {

                // The failure is logged here, but the progress bar and error dialog are shown
                // through runOnUiThread because they touch the UI.
                Log.e("DRB", dse.toString());
                LoginActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CustomProgressBar.hideProgressBar();
                        DialogConstant.showErrorMessageHTTP(LoginActivity.this, HTTPKeys.RETROFIT_FAILURE);
                    }
                });

        }
    };

    /*
     * Standard Handler provided by the AWS Cognito for Authentication Handler
     * Provides an on success and a failure function to handle it
     */
    AuthenticationHandler authenticationHandler = new AuthenticationHandler() {
        @Override
        public void onSuccess(CognitoUserSession cognitoUserSession, CognitoDevice device) {
            // The session and device are recorded in AppHelper before the session is handed to
            // AWSSessionToken to be exchanged for AWS credentials.
            AppHelper.setCurrSession(cognitoUserSession);
            AppHelper.newDevice(device);
            new AWSSessionToken().execute(cognitoUserSession);
        }

        @Override
        public void getAuthenticationDetails(AuthenticationContinuation authenticationContinuation, String userId) {
            Locale.setDefault(Locale.US);
            getUserAuthentication(authenticationContinuation, userId);
        }

        @Override
        public void getMFACode(MultiFactorAuthenticationContinuation multiFactorAuthenticationContinuation) {
            CustomProgressBar.hideProgressBar();
            mfaAuth(multiFactorAuthenticationContinuation);

        }

        @Override
        public void onFailure(Exception e) {
            // An unconfirmed account opens SignUpConfirm with the entered email and password,
            // marked as coming from login, and finishes this activity. Any other failure shows the
            // generic sign-in message and keeps the screen open.
            CustomProgressBar.hideProgressBar();
            if(e instanceof UserNotConfirmedException){
                Intent intent = new Intent(LoginActivity.this,SignUpConfirm.class);
                intent.putExtra("source","signup");
                intent.putExtra(PreferenceKeys.EMAIL.getKey(),username);
                intent.putExtra(PreferenceKeys.PASSWORD.getKey(),strPassword);
                intent.putExtra(IntentKeys.COMING_FOR.getKey(), IntentKeys.LOGIN.getKey());
                startActivity(intent);
                finish();
            }else{
                DialogConstant.showValidationMessage(LoginActivity.this, getResources().getString(R.string.sigin_failed), false);
            }

        }

        @Override
        public void authenticationChallenge(ChallengeContinuation challengeContinuation) {
            // Only the NEW_PASSWORD_REQUIRED challenge is acted on. Its continuation is stored,
            // and the current and required attributes are passed to AppHelper.
            if ("NEW_PASSWORD_REQUIRED".equals(challengeContinuation.getChallengeName())) {
                newPasswordContinuation = (NewPasswordContinuation) challengeContinuation;
                AppHelper
                        .setUserAttributeForDisplayFirstLogIn(newPasswordContinuation.getCurrentUserAttributes(),
                                newPasswordContinuation.getRequiredAttributes());
                CustomProgressBar.hideProgressBar();

            }
        }
    };

    /*
   Async Task to AWS Make a call back to Get Keys
    */
    class AWSSessionToken extends AsyncTask<CognitoUserSession, Void, AWSSessionCredentials> {

        private Exception exception;
        String identityId = "";

        protected AWSSessionCredentials doInBackground(CognitoUserSession... acct) {
            CognitoCachingCredentialsProvider credentialsProvider = null;
            try {
                credentialsProvider = new CognitoCachingCredentialsProvider(LoginActivity.this, getResources().getString(R.string.aws_federated_identity_id), Regions.US_EAST_1);

                Map<String, String> logins = new HashMap<String, String>();

                // The login key is the provider id resource joined with the user pool id resource,
                // and the value is the session's ID token. The same pair goes to
                // CognitoSyncClientManager so dataset access uses this identity.
                logins.put(getResources().getString(R.string.aws_login_provider_id) + getResources().getString(R.string.aws_user_pool_id),
                        acct[0].getIdToken().getJWTToken());
                credentialsProvider.setLogins(logins);

                CognitoSyncClientManager.addLogins(getResources().getString(R.string.aws_login_provider_id) + getResources().getString(R.string.aws_user_pool_id), acct[0].getIdToken().getJWTToken());

                return credentialsProvider.getCredentials();
            } catch (Exception e) {
                this.exception = e;
                Log.e("DRB", this.exception.toString());
                // One more try; when it fails as well, null goes to onPostExecute, which reports it.
                try {
                    // The retry needs a provider. If building the provider was what threw, null is
                    // returned straight away.
                    return credentialsProvider != null ? credentialsProvider.getCredentials() : null;
                } catch (Exception retryFailure) {
                    Log.e("DRB", retryFailure.toString());
                    return null;
                }
            }
        }

        protected void onPostExecute(AWSSessionCredentials credentials) {
            if (credentials == null) {
                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(LoginActivity.this, HTTPKeys.RETROFIT_FAILURE);
                return;
            }

            try {
                DRBPreference.getInstance(LoginActivity.this).addValue(PreferenceKeys.ACCESS_KEY, credentials.getAWSAccessKeyId());
                DRBPreference.getInstance(LoginActivity.this).addValue(PreferenceKeys.SECRET_KEY, credentials.getAWSSecretKey());
                DRBPreference.getInstance(LoginActivity.this).addValue(PreferenceKeys.SESSION_TOKEN, credentials.getSessionToken());
                CognitoSyncClientManager.init(getApplicationContext());
                Dataset dataset = CognitoSyncClientManager.getInstance().openOrCreateDataset(DRBDataSet.CUSTOMER.getKey());
                List<Record> records = dataset.getAllRecords();
                // Five or more cached records complete the sign-in here, along with the
                // remember-me values and the username and password. Fewer records lead to
                // synchronization, where the sync callback takes the "SIMPLE" branch.
                if (records.size() > 0 && records.size() >= 5) {
                    addRememberMeValue();
                    CustomProgressBar.hideProgressBar();
                    DRBPreference.getInstance(LoginActivity.this).addValue(PreferenceKeys.PASSWORD, strPassword);
                    DRBPreference.getInstance(LoginActivity.this).addValue(PreferenceKeys.USERNAME, username);
                    DRBPreference.getInstance(LoginActivity.this).addValue(records.get(0).getKey(), records.get(0).getValue());
                    DRBPreference.getInstance(LoginActivity.this).addValue(records.get(1).getKey(), records.get(1).getValue());
                    DRBPreference.getInstance(LoginActivity.this).addValue(records.get(2).getKey(), records.get(2).getValue());
                    DRBPreference.getInstance(LoginActivity.this).addValue(records.get(3).getKey(), records.get(3).getValue());
                    DRBPreference.getInstance(LoginActivity.this).addValue(records.get(4).getKey(), records.get(4).getValue());
                    ActivityUtils.getInstance().invokeActivity(LoginActivity.this, MenuScreen.class, true);
                } else {
                    dataset.synchronize(sync);
                }
            }catch (Exception e){
                Log.e("DRB",e.toString());
                CustomProgressBar.hideProgressBar();
            }

        }
    }

    //AWS Call back handler
    GetDetailsHandler detailsHandler = new GetDetailsHandler() {
        @Override
        public void onSuccess(CognitoUserDetails cognitoUserDetails) {
            try {
                AppHelper.setUserDetails(cognitoUserDetails); // Store details in the AppHelper

                Map<String, String> attributes = cognitoUserDetails.getAttributes().getAttributes();
                CustomProgressBar.hideProgressBar();
                Intent intent = new Intent(LoginActivity.this, UpdateCustomerRecord.class);
                intent.putExtra("source", "signup");
                intent.putExtra(PreferenceKeys.EMAIL.getKey(), attributes.get("email"));
                intent.putExtra(PreferenceKeys.PASSWORD.getKey(), strPassword);
                intent.putExtra(IntentKeys.COMING_FOR.getKey(), IntentKeys.SIMPLE_REGISTRATION.getKey());
                startActivity(intent);
            } catch (Exception e) {
                Log.e("DRB", e.toString());
            }
        }

        @Override
        public void onFailure(Exception exception) {
            CustomProgressBar.hideProgressBar();
            // The failure message adds the error code that AppHelper derives from the exception.
            DialogConstant.showValidationMessage(LoginActivity.this, "Sign-in failed " + AppHelper.getErrorCode(exception), false);
        }
    };


}
