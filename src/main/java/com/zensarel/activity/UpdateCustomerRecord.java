/*
 * Lets a user find an existing customer record or go on to register as new, and ends by opening
 * SignUpActivity with what was found. A lookup uses the last name, a customer code that is typed
 * or scanned, and optionally a card's last four digits. Outside social registration, the user
 * first signs in through the Cognito user pool, and authenticationHandler hands the session to
 * AWSSessionToken. That task exchanges the ID token for AWS credentials, stores them in
 * DRBPreference, then branches on oldCustomer. The lookup is a chain of Retrofit callbacks:
 * callClubPassPlanLookUp (possibly retried as a club lookup), callGETItemsAPI, callGETWLMPassPlans
 * or callGETWLMClubPlans, then moveToSignUpScreen. The steps pass data only through the activity's
 * fields, and the progress bar shown when a lookup starts is hidden in later callbacks rather than
 * where it was opened.
 */
package com.zensarel.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.auth.AWSSessionCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.NewPasswordContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.amazonaws.regions.Regions;
import com.zensarel.R;
import com.zensarel.cognito.AppHelper;
import com.zensarel.cognito.CognitoSyncClientManager;
import com.zensarel.cognito.DataSynchronization;
import com.zensarel.data.ItemModel;
import com.zensarel.data.PlanModel;
import com.zensarel.data.constant.Constants;
import com.zensarel.data.preference.DRBPreference;
import com.zensarel.data.preference.PreferenceKeys;
import com.zensarel.utility.CheckInternet;
import com.zensarel.utility.CustomProgressBar;
import com.zensarel.utility.DialogConstant;
import com.zensarel.utility.HTTPKeys;
import com.zensarel.utility.HelperMethods;
import com.zensarel.utility.IntentKeys;
import com.zensarel.webservice.APIFactoryDRB;
import com.zensarel.webservice.APIFactoryWLM;
import com.zensarel.webservice.EndPointInterfaceDRB;
import com.zensarel.webservice.EndPointInterfaceWLM;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Class is used to scan Code(C or R) and fill the customer's last name
 */

public class UpdateCustomerRecord extends AppCompatActivity implements DataSynchronization.RefreshPage {

    // request code for the camera permission
    private static final int ZXING_CAMERA_PERMISSION = 1;
    /**
     * comingFor holds the COMING_FOR extra and is compared against the SOCIAL_REGISTRATION key by
     * validateFields, the register button and moveToSignUpScreen to choose between the social path
     * and the signed-in path. strCustomerId is filled from the lookup's Customer section and
     * forwarded to sign-up as CUSTOMER_ID.
     */
    private String strCustomerCode = "",strCustomerId = "", comingFor = "";

    private ImageView imageViewBack;
    private TextView noteUpdateCustomerRecord, buttonRegisterCustomer,scanButton,buttonLookUpCustomerRecord;
    private EditText barCodeOfCustomer, customerLastName, creditCardOfCustomer;
    private ForgotPasswordContinuation forgotPasswordContinuation;
    /**
     * Set only when sign-in answers with a NEW_PASSWORD_REQUIRED challenge.
     */
    private NewPasswordContinuation newPasswordContinuation;
    private MultiFactorAuthenticationContinuation multiFactorAuthenticationContinuation;

    /**
     * validateFields fills these from the form, and the asynchronous lookup callbacks read them
     * later, so a response always works with the values of the last validated press. strLastName
     * can be overwritten by the lookup response. strEmail and strPassword come from the intent or
     * the sign-in callback. strPassword alone starts as null, and getUserAuthentication treats
     * null as no password to send.
     */
    private String strCardLastFourDigit = "", strLastName = "", strBarCodeNumber = "",strEmail = "", strPassword;

    private ImageView infoCode;


    /**
     * Wraps the base context with Calligraphy so the custom fonts apply to every view this
     * activity inflates.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * The views are bound before the intent extras are read, but neither step uses what the other
     * sets.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_customer_record);
        // The request is asynchronous and its answer arrives in onRequestPermissionsResult. The
        // scan button checks the permission again at press time, so a denial here only blocks
        // scanning.
        ActivityCompat.requestPermissions(UpdateCustomerRecord.this, new String[]{Manifest.permission.CAMERA}, ZXING_CAMERA_PERMISSION);
        initViews();
        getValuesFromTheIntent();
    }

    /**
     * A denial only shows a toast. A grant does not open the scanner by itself; the scanner opens
     * on the next press of the scan button.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case ZXING_CAMERA_PERMISSION:
                // If request is cancelled, the result arrays are empty.
                if (!(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Toast.makeText(this, getResources().getString(R.string.grant_camera),
                            Toast.LENGTH_SHORT).show();
                }
                return;
        }
    }

    /**
     * Used to get the values which has been set from the different classes
     */
    private void getValuesFromTheIntent() {
        // getExtras returns null when the activity was started without extras. In that case
        // comingFor stays empty, and the rest of the class treats an empty value as the non-social
        // path.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // to know whether user has come for Social registration
            comingFor = getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey());

            // if user has come for social registration we need to show the email
            if (comingFor.equals(IntentKeys.SOCIAL_REGISTRATION.getKey())) {

                // The social path gets names and email but no password, so validateFields skips
                // the Cognito sign-in for it and goes straight to the lookup.
                strFirstName = getIntent().getStringExtra(PreferenceKeys.FIRST_NAME.getKey());
                strLastName = getIntent().getStringExtra(PreferenceKeys.LAST_NAME.getKey());
                strEmail = getIntent().getStringExtra(PreferenceKeys.EMAIL.getKey());

            } else if (comingFor.equals(IntentKeys.SIMPLE_REGISTRATION.getKey())) {

                // need to get email and password to call sing in api
                if (bundle.containsKey(PreferenceKeys.EMAIL.getKey())) {
                    // Both values are read only when EMAIL is present. Otherwise strEmail stays
                    // empty and strPassword stays null, and getUserAuthentication then returns
                    // without continuing the sign-in.
                    strEmail = bundle.getString(PreferenceKeys.EMAIL.getKey());
                    strPassword = bundle.getString(PreferenceKeys.PASSWORD.getKey());
                }
            }
        }
    }

    /**
     * Used to initialize the views
     */
    private void initViews() {
        // Every clickable view gets the same listener, which dispatches on the view id, so each
        // new button also needs a case there.
        imageViewBack = (ImageView) findViewById(R.id.image_view_back);
        imageViewBack.setOnClickListener(listener);

        infoCode = (ImageView)findViewById(R.id.info_code);
        infoCode.setOnClickListener(listener);


        noteUpdateCustomerRecord = (TextView) findViewById(R.id.note_update_customer_record);
        // The note string resource holds markup, and Html.fromHtml turns it into styled text
        // before display.
        noteUpdateCustomerRecord.setText(Html.fromHtml(getString(R.string.note_update_record)));

        buttonRegisterCustomer = (TextView) findViewById(R.id.button_register_customer);
        buttonRegisterCustomer.setOnClickListener(listener);

        // The code and card fields are read again, trimmed, on each lookup press, never while the
        // user types.
        barCodeOfCustomer = (EditText) findViewById(R.id.bar_code_customer);
        creditCardOfCustomer = (EditText) findViewById(R.id.credit_card_customer);

        customerLastName = (EditText) findViewById(R.id.customer_last_name);

        scanButton = (TextView) findViewById(R.id.button_scan);
        scanButton.setOnClickListener(listener);

        buttonLookUpCustomerRecord = (TextView) findViewById(R.id.button_look_up_customer_record);
        buttonLookUpCustomerRecord.setOnClickListener(listener);

    }

    /**
     * The scanner reports back through onActivityResult under REQ_CODE_SCAN_BAR_CODE, with the
     * scanned text in the "code" extra.
     */
    private void moveToScan() {
        Intent intent = new Intent(UpdateCustomerRecord.this, ScanBarcode.class);
        startActivityForResult(intent, Constants.REQ_CODE_SCAN_BAR_CODE);
    }

    /***
     * Used to show the information popup about the customer code
     */
    private void showInfo(){
        // The dialog cannot be cancelled by back or by touching outside, so the close image is the
        // only way to dismiss it. The transparent window background lets the popup layout's own
        // shape show.
        final Dialog alert = new Dialog(UpdateCustomerRecord.this);
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
        alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alert.setContentView(R.layout.fast_tag_popup);
        ImageView close = (ImageView) alert.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });
        alert.show();
    }

    /**
     * A scan fills the field only when both the request code and the scanner's result code match.
     * A cancelled scan leaves whatever the user typed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 101 is the scan request, 100 is the scanner's result code
        if (requestCode == Constants.REQ_CODE_SCAN_BAR_CODE) {
            if (resultCode == Constants.RES_CODE_SCAN_BAR_CODE) {
                // The code is placed as scanned. Removing spaces and converting a "$R" or "$C"
                // prefix happen later, in validateFields.
                String currentCode = data.getStringExtra("code");
                if (currentCode != null) {
                    barCodeOfCustomer.setText(currentCode);
                }
            }
        }
    }

    /**
     * This is the DataSynchronization.RefreshPage callback for a dataset and its records. It hides
     * the progress bar, logging any exception from that call instead of letting it stop
     * navigation. The flags clear the existing task so that back does not return to this screen
     * from MenuScreen.
     */
    @Override
    public void getDataSetAndRecord(Dataset dataset, List<Record> records) {
        try {
            CustomProgressBar.hideProgressBar();
        } catch (Exception e) {
            Log.e("DRB", e.toString());
        }
        Intent intent = new Intent(getApplicationContext(), MenuScreen.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.right_to_left_start,R.anim.right_to_left_end);
    }

    /**
     * A sync failure only hides the progress bar; no message is shown and the user stays here.
     */
    @Override
    public void failure(DataStorageException dse) {
        try {
            CustomProgressBar.hideProgressBar();
        } catch (Exception e) {
            Log.e("DRB", e.toString());
        }
    }

    /**
     * One handler serves both the lookup button and the register button. Which way the flow goes
     * after onSuccess depends on oldCustomer, set before getSessionInBackground was called.
     */
    AuthenticationHandler authenticationHandler = new AuthenticationHandler() {
        @Override
        public void onSuccess(CognitoUserSession cognitoUserSession, CognitoDevice device) {
            // Sign-in was successful, cognitoUserSession will contain tokens for the user
            AppHelper.setCurrSession(cognitoUserSession);
            AppHelper.newDevice(device);
            // execute runs doInBackground off the main thread, and onPostExecute continues on the
            // main thread with the credentials or null.
            new AWSSessionToken().execute(cognitoUserSession);
        }

        @Override
        public void getAuthenticationDetails(AuthenticationContinuation authenticationContinuation, String userId) {
            // Locale.setDefault changes the default locale for the whole process, not just this
            // screen, so later locale-sensitive formatting anywhere in the app follows US rules.
            Locale.setDefault(Locale.US);
            // userId is the name the SDK is signing in. When it is non-null it replaces strEmail
            // before the details are sent.
            getUserAuthentication(authenticationContinuation, userId);
        }

        @Override
        public void getMFACode(MultiFactorAuthenticationContinuation continuation) {
            // The progress bar is hidden and the continuation is only kept in a field by mfaAuth.
            CustomProgressBar.hideProgressBar();
            mfaAuth(continuation);
        }

        @Override
        public void onFailure(Exception exception) {
            CustomProgressBar.hideProgressBar();
            // The same fixed text is shown for every sign-in failure, whatever the exception.
            DialogConstant.showValidationMessage(UpdateCustomerRecord.this, "Sign-in failed", false);
        }

        @Override
        public void authenticationChallenge(ChallengeContinuation continuation) {
            // Only NEW_PASSWORD_REQUIRED is acted on. The continuation is kept, and its current
            // and required user attributes are handed to AppHelper.
            String challengeName = continuation.getChallengeName();
            if ("NEW_PASSWORD_REQUIRED".equals(challengeName)) {
                newPasswordContinuation = (NewPasswordContinuation) continuation;
                AppHelper.setUserAttributeForDisplayFirstLogIn(newPasswordContinuation.getCurrentUserAttributes(),
                        newPasswordContinuation.getRequiredAttributes());
                CustomProgressBar.hideProgressBar();
            }
        }
    };

    /**
     * Used to keep the multi-factor authentication continuation
     * @param multiFactorAuthenticationContinuation
     */
    private void mfaAuth(MultiFactorAuthenticationContinuation multiFactorAuthenticationContinuation) {
        this.multiFactorAuthenticationContinuation = multiFactorAuthenticationContinuation;
    }

    /**
     * Used to get the authentication of the user
     * @param authenticationContinuation
     * @param strEmail
     */
    private void getUserAuthentication(AuthenticationContinuation authenticationContinuation, String strEmail) {
        // When the SDK supplies a user id, it becomes strEmail and is registered with AppHelper.
        // With strPassword null the method returns before continueTask, leaving the continuation
        // unanswered. Otherwise the stored email and password are sent and the task resumes, which
        // leads to onSuccess or onFailure of authenticationHandler.
        if (strEmail != null) {
            this.strEmail = strEmail;
            AppHelper.setUser(strEmail);
        }
        if (strPassword == null) {
            return;
        }
        AuthenticationDetails authenticationDetails = new AuthenticationDetails(this.strEmail, strPassword, null);
        authenticationContinuation.setAuthenticationDetails(authenticationDetails);
        authenticationContinuation.continueTask();
    }


    /**
     *  Validates the last name, the code and the card digits, then starts the look up
     */
    private void validateFields() {
        // Each field is trimmed at both ends. Spaces inside the code are then removed, so "AB 12
        // 34" becomes "AB1234", while spaces inside the last name are kept.
        strLastName = customerLastName.getText().toString().trim();
        strBarCodeNumber = barCodeOfCustomer.getText().toString().trim();
        strCardLastFourDigit = creditCardOfCustomer.getText().toString().trim();

        strBarCodeNumber = strBarCodeNumber.replace(" ", "");

        // The card digits are optional. When given, only the length is checked, so "123" is
        // rejected while "1234" and "12345" pass. The checks run in the order card length, last
        // name, code, and only the first failure is shown before returning.
        if (!strCardLastFourDigit.equals("")) {
            if (strCardLastFourDigit.length() < 4) {

                DialogConstant.showValidationMessage(UpdateCustomerRecord.this, getResources().getString(R.string.val_last_four_digit), false);
                return;
            } else if (strLastName.equals("")) {

                DialogConstant.showValidationMessage(UpdateCustomerRecord.this, getResources().getString(R.string.val_last_name), false);
                return;
            } else if (strBarCodeNumber.equals("")) {

                DialogConstant.showValidationMessage(UpdateCustomerRecord.this, getResources().getString(R.string.val_bar_code), false);
                return;
            }
        } else {
            if (strLastName.equals("")) {

                DialogConstant.showValidationMessage(UpdateCustomerRecord.this, getResources().getString(R.string.val_last_name), false);
                return;
            } else if (strBarCodeNumber.equals("")) {

                DialogConstant.showValidationMessage(UpdateCustomerRecord.this, getResources().getString(R.string.val_bar_code), false);
                return;
            }
        }

        // Only codes starting with "$R" or "$C" go through HelperMethods.changeToApiBarCode; any
        // other code is sent exactly as entered.
        if(strBarCodeNumber.startsWith("$R") || strBarCodeNumber.startsWith("$C")){
            strBarCodeNumber = HelperMethods.changeToApiBarCode(strBarCodeNumber);
        }

        // Marks this press as a lookup. AWSSessionToken.onPostExecute and moveToSignUpScreen read
        // this flag later, so it must be set before the sign-in starts.
        oldCustomer = true;
        if (CheckInternet.isInternetOn(UpdateCustomerRecord.this)) {

            // Users outside social registration sign in with strEmail first, and the lookup runs
            // only after AWSSessionToken succeeds. Social users start the lookup at once.
            if (!comingFor.equals(IntentKeys.SOCIAL_REGISTRATION.getKey())) {
                CustomProgressBar.showProgressBar(UpdateCustomerRecord.this, false);
                AppHelper.getPool().getUser(strEmail).getSessionInBackground(authenticationHandler);
            } else {
                CustomProgressBar.showProgressBar(UpdateCustomerRecord.this, false);
                checkWhichApiNeedToCall();
            }


        } else {
            DialogConstant.showInternetNotWorking(UpdateCustomerRecord.this);
        }

    }

    /**
     * Card digits decide the first lookup. "1234" starts with a pass plan lookup, which may fall
     * back to a club lookup. An empty field goes straight to the club lookup.
     */
    public void checkWhichApiNeedToCall(){
        if(!strCardLastFourDigit.equals("")) {
            callClubPassPlanLookUp(IntentKeys.PASS_PLAN.getKey());
        } else {
            callClubPassPlanLookUp(IntentKeys.CLUB_PLAN.getKey());
        }
    }



    /**
     * Used to call look up api
     * @param where
     */
    private void callClubPassPlanLookUp(final String where) {
        // The URL is built from the api environment string resource plus a path. The pass path
        // carries the encoded customer code and the raw card digits. The club path carries the
        // encoded customer code and the encoded last name.
        if (CheckInternet.isInternetOn(UpdateCustomerRecord.this)) {
            String strUrl = "";
            try {
                if (where.equals(IntentKeys.PASS_PLAN.getKey())) {
                        strUrl = getResources().getString(R.string.site_watch_api_environment) +
                        "/command/new-passplan-lookup/" + URLEncoder.encode(HelperMethods.encodeCustomerCode(strBarCodeNumber), "UTF-8") +
                        "/" + strCardLastFourDigit;

                } else {

                        strUrl = getResources().getString(R.string.site_watch_api_environment) +
                        "/command/new-clubplan-lookup/" + URLEncoder.encode(HelperMethods.encodeCustomerCode(strBarCodeNumber), "UTF-8") +
                        "/" + URLEncoder.encode(HelperMethods.encodeLastName(strLastName));

                }
            } catch (Exception e) {
                // Only the progress bar is hidden here; the method carries on with whatever strUrl
                // held when the exception occurred.
                CustomProgressBar.hideProgressBar();
            }

            // The full URL goes to APIFactoryDRB together with the method and a null body, and the
            // endpoint call is given the unencoded code and last name or digits separately.
            Retrofit retrofitClient = APIFactoryDRB.getRetrofitClientDRB(UpdateCustomerRecord.this, "GET", strUrl, null);
            EndPointInterfaceDRB endPointInterfaceDRB = retrofitClient.create(EndPointInterfaceDRB.class);
            //Defined params
            Call<ResponseBody> responseBodyCall;

            if (where.equals(IntentKeys.PASS_PLAN.getKey())) {
                responseBodyCall = endPointInterfaceDRB.getPassPlanLookUpInfo(strBarCodeNumber, strCardLastFourDigit);
            } else {
                responseBodyCall = endPointInterfaceDRB.getClubPlanLookUpInfo(strBarCodeNumber, strLastName);
            }

            responseBodyCall.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // Only status 200 is parsed.
                    if (response.isSuccessful()) {
                        if (response.code() == 200) {
                            try {
                                // The body is read through HelperMethods.responseYesSuccessful.
                                // Without a "Customer" object the progress bar is hidden and no
                                // message is shown.
                                JSONObject jsonResponse = new JSONObject(HelperMethods.responseYesSuccessful(response));

                                if (jsonResponse.has("Customer")) {
                                    JSONObject custSection = jsonResponse.getJSONObject("Customer");

                                    // Each customer field is copied only when its key is present.
                                    // An absent key keeps the field's earlier value, which is
                                    // empty unless the intent or an earlier lookup filled it.
                                    if (custSection.has(PreferenceKeys.CUSTOMER_ID.getKey()))
                                        strCustomerId = custSection.optString(PreferenceKeys.CUSTOMER_ID.getKey());

                                    if (custSection.has(PreferenceKeys.LAST_NAME.getKey()))
                                        strLastName = custSection.optString(PreferenceKeys.LAST_NAME.getKey());

                                    if (custSection.has(PreferenceKeys.FIRST_NAME.getKey()))
                                        strFirstName = custSection.optString(PreferenceKeys.FIRST_NAME.getKey());

                                    if (custSection.has(PreferenceKeys.CODE.getKey()))
                                        strCustomerCode = custSection.optString(PreferenceKeys.CODE.getKey());

                                    if (custSection.has(PreferenceKeys.MI.getKey()))
                                        strMI = custSection.optString(PreferenceKeys.MI.getKey());

                                    if (custSection.has(PreferenceKeys.PRIMARY_PHONE.getKey()))
                                        strPhone = custSection.optString(PreferenceKeys.PRIMARY_PHONE.getKey());

                                    if (custSection.has(PreferenceKeys.ADDRESS1.getKey()))
                                        strAddress1 = custSection.optString(PreferenceKeys.ADDRESS1.getKey());

                                    if (custSection.has(PreferenceKeys.ADDRESS2.getKey()))
                                        strAddress2 = custSection.optString(PreferenceKeys.ADDRESS2.getKey());

                                    if (custSection.has(PreferenceKeys.STATE.getKey()))
                                        strState = custSection.optString(PreferenceKeys.STATE.getKey());

                                    if (custSection.has(PreferenceKeys.CITY.getKey()))
                                        strCity = custSection.optString(PreferenceKeys.CITY.getKey());

                                    if (custSection.has(PreferenceKeys.ZIP_EXT.getKey()))
                                        strZip = custSection.optString(PreferenceKeys.ZIP_EXT.getKey());

                                    // PassPlan is checked before ClubPlan, so a response carrying
                                    // both is treated as a pass plan. planNameForMatching takes
                                    // the lookup's PlanName; the WLM step later compares it with
                                    // each entry's Item.
                                    if (jsonResponse.has("PassPlan")) {

                                        planType = IntentKeys.PASS_PLAN.getKey();
                                        planName = jsonResponse.getJSONObject("PassPlan").getString("PlanName");
                                        planNameForMatching =  jsonResponse.getJSONObject("PassPlan").getString("PlanName");
                                        planDate = jsonResponse.getJSONObject("PassPlan").getString("NextRechargeDate");
                                        planStatusSiteWatchAPI = jsonResponse.getJSONObject("PassPlan").getString("PlanStatus");



                                    } else if (jsonResponse.has("ClubPlan")) {
                                        planType = IntentKeys.CLUB_PLAN.getKey();
                                        planWashCredits = jsonResponse.getJSONObject("ClubPlan").getString("WashCredits");
                                        planNameForMatching =  jsonResponse.getJSONObject("ClubPlan").getString("PlanName");
                                        planName = (jsonResponse.getJSONObject("ClubPlan").getString("PlanName"));
                                        planDate = (jsonResponse.getJSONObject("ClubPlan").getString("PlanExp"));
                                        planStatusSiteWatchAPI = (jsonResponse.getJSONObject("ClubPlan").getString("Status"));

                                    }

                                    // The status comparison is exact and case-sensitive, so only
                                    // "Expired" stops the flow. The next step follows where, not
                                    // the section that came back: a pass lookup answered with
                                    // ClubPlan still calls callGETItemsAPI with PASS_PLAN. With
                                    // neither section present, the status keeps its earlier value,
                                    // which is empty at first, so the flow continues.
                                    if(planStatusSiteWatchAPI.equals("Expired")) {
                                        CustomProgressBar.hideProgressBar();
                                        DialogConstant.showMessageFromServer(UpdateCustomerRecord.this, getResources().getString(R.string.look_up_plan_no_longer));
                                    } else if(where.equals(IntentKeys.PASS_PLAN.getKey())) {
                                        callGETItemsAPI(IntentKeys.PASS_PLAN.getKey());
                                    } else {
                                        callGETItemsAPI(IntentKeys.CLUB_PLAN.getKey());
                                    }

                                } else {

                                    CustomProgressBar.hideProgressBar();
                                }
                            } catch (Exception e) {
                                CustomProgressBar.hideProgressBar();
                                e.printStackTrace();
                            }

                        }
                    } else if (!response.isSuccessful()) {
                        // The progress bar is hidden first, and the 400 and 404 branches show it
                        // again before retrying. The retry goes only one level deep, because a
                        // club lookup never retries.
                        CustomProgressBar.hideProgressBar();
                        if (response.code() == 402) {
                            DialogConstant.showMessageFromServer(UpdateCustomerRecord.this, getResources().getString(R.string.look_up_plan_no_longer));
                        } else if (response.code() == 400) {
                            try {
                                if(where.equals(IntentKeys.PASS_PLAN.getKey())) {
                                    CustomProgressBar.showProgressBar(UpdateCustomerRecord.this, false);
                                    callClubPassPlanLookUp(IntentKeys.CLUB_PLAN.getKey());
                                } else if(where.equals(IntentKeys.CLUB_PLAN.getKey())) {
                                    DialogConstant.showMessageFromServer(UpdateCustomerRecord.this, getResources().getString(R.string.customer_not_found));
                                }



                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (response.code() == 404) {


                            try {
                                // For a pass lookup, the "message" text is searched with contains
                                // for three resource strings. Any of them leads to a club lookup;
                                // any other text shows customer-not-found.
                                if(where.equals(IntentKeys.PASS_PLAN.getKey())) {
                                    JSONObject jsonResponseNo = new JSONObject(HelperMethods.responseNoSuccessfulMessage(response));

                                    if(jsonResponseNo.getString("message").contains(getResources().getString(R.string.customer_unusable))) {
                                        CustomProgressBar.showProgressBar(UpdateCustomerRecord.this, false);
                                        callClubPassPlanLookUp(IntentKeys.CLUB_PLAN.getKey());
                                    } else if(jsonResponseNo.getString("message").contains(getResources().getString(R.string.customer_not_found))) {
                                        CustomProgressBar.showProgressBar(UpdateCustomerRecord.this, false);
                                        callClubPassPlanLookUp(IntentKeys.CLUB_PLAN.getKey());
                                    } else if(jsonResponseNo.getString("message").contains(getResources().getString(R.string.no_auto_recharge_plan))) {
                                        CustomProgressBar.showProgressBar(UpdateCustomerRecord.this, false);
                                        callClubPassPlanLookUp(IntentKeys.CLUB_PLAN.getKey());
                                    } else {
                                        DialogConstant.showMessageFromServer(UpdateCustomerRecord.this, getResources().getString(R.string.customer_not_found));
                                    }
                                } else {
                                    DialogConstant.showMessageFromServer(UpdateCustomerRecord.this, getResources().getString(R.string.customer_not_found));
                                }


                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (response.code() == 410) {
                            DialogConstant.showMessageFromServer(UpdateCustomerRecord.this, getResources().getString(R.string.look_up_plan_discontinued));
                        } else if (response.code() == 409) {
                            DialogConstant.showMessageFromServer(UpdateCustomerRecord.this, getResources().getString(R.string.look_up_plan_discontinuing));
                        } else {
                            try {
                                HelperMethods.responseNotSuccessful(response, UpdateCustomerRecord.this);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // Retrofit calls onFailure when no HTTP response arrives, for example on a
                    // network error, so the server status branches above are skipped.
                    CustomProgressBar.hideProgressBar();
                    DialogConstant.showErrorMessageHTTP(UpdateCustomerRecord.this, HTTPKeys.RETROFIT_FAILURE);
                }
            });
        } else {
            DialogConstant.showInternetNotWorking(UpdateCustomerRecord.this);
        }

    }




    /**
     * One listener serves all the buttons and dispatches on the clicked view's id. An id without a
     * case is ignored.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.image_view_back:
                    finish();
                    break;
                case R.id.info_code:
                    showInfo();
                    break;
                case R.id.button_look_up_customer_record:
                    validateFields();
                    break;
                case R.id.button_register_customer:
                    if(CheckInternet.isInternetOn(UpdateCustomerRecord.this)) {
                        // Setting oldCustomer to false makes AWSSessionToken open registration
                        // after sign-in instead of running a lookup.
                        oldCustomer = false;

                        // Simple registration signs in first, as a look-up does, so that the new
                        // customer is saved under the account's identity; AWSSessionToken then
                        // forwards the email and password. Social registration forwards the names
                        // and email and marks where the user came from.
                        if(!comingFor.equals(IntentKeys.SOCIAL_REGISTRATION.getKey())) {
                            CustomProgressBar.showProgressBar(UpdateCustomerRecord.this, false);
                            AppHelper.getPool().getUser(strEmail).getSessionInBackground(authenticationHandler);
                        } else {
                            Intent intentSignUp = new Intent(UpdateCustomerRecord.this, SignUpActivity.class);
                            intentSignUp.putExtra(PreferenceKeys.FIRST_NAME.getKey(), strFirstName);
                            intentSignUp.putExtra(PreferenceKeys.LAST_NAME.getKey(), strLastName);
                            intentSignUp.putExtra(PreferenceKeys.EMAIL.getKey(), strEmail);
                            intentSignUp.putExtra(IntentKeys.COMING_FOR.getKey(), IntentKeys.SOCIAL_REGISTRATION.getKey());
                            intentSignUp.putExtra(IntentKeys.COMING_FROM.getKey(), IntentKeys.SOCIAL_REGISTRATION.getKey());
                            startActivity(intentSignUp);
                        }

                    } else {
                        DialogConstant.showInternetNotWorking(UpdateCustomerRecord.this);
                    }
                    break;
                case R.id.button_scan:
                    // The permission is checked at each press. Without it the request is made
                    // again and this press does not open the scanner.
                    if (ContextCompat.checkSelfPermission(UpdateCustomerRecord.this,
                            Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(UpdateCustomerRecord.this,
                                new String[]{Manifest.permission.CAMERA},
                                ZXING_CAMERA_PERMISSION);
                    } else {
                        moveToScan();
                    }
                    break;
            }
        }
    };

    /**
     * These customer details are filled from the lookup's Customer section (strFirstName also from
     * the social intent) and forwarded as extras. They start empty, so a key the server leaves out
     * is forwarded as an empty string.
     */
    private String strMI = "", strFirstName = "", strAddress1 = "", strAddress2 = "", strState = "", strCity = "", strZip = "", strPhone = "";

    private String planName = "", planDescription = "", planDate = "", planWashCredits = "",planType = "";

    /**
     * Read in two places: AWSSessionToken.onPostExecute uses it to choose lookup or registration,
     * and moveToSignUpScreen uses it to choose which extras to send.
     */
    private boolean oldCustomer = false;


    /**
     * Navigation waits for the user to confirm the success dialog. Until then every field stays as
     * the last callback left it.
     */
    private void moveToSignUpScreen() {

        DialogConstant.showDialogForConfirmation(UpdateCustomerRecord.this, getResources().getString(R.string.look_up_successfull), new DialogConstant.OnConfirmedListener() {
            @Override
            public void onConfirmed() {

                // For a found customer, the looked-up details, the plan data and the matched WLM
                // entry are forwarded. The password is added only outside social registration,
                // since the social path never has one.
                if(oldCustomer) {
                    Intent intentSignUp = new Intent(UpdateCustomerRecord.this, SignUpActivity.class);
                    intentSignUp.putExtra(IntentKeys.COMING_FOR.getKey(), comingFor);
                    intentSignUp.putExtra(PreferenceKeys.FIRST_NAME.getKey(), strFirstName);
                    intentSignUp.putExtra(PreferenceKeys.LAST_NAME.getKey(), strLastName);
                    intentSignUp.putExtra(PreferenceKeys.EMAIL.getKey(), strEmail);
                    intentSignUp.putExtra(PreferenceKeys.CODE.getKey(), strBarCodeNumber);
                    intentSignUp.putExtra(PreferenceKeys.CUSTOMER_ID.getKey(), strCustomerId);
                    intentSignUp.putExtra(PreferenceKeys.MI.getKey(), strMI);
                    intentSignUp.putExtra(PreferenceKeys.ADDRESS1.getKey(), strAddress1);
                    intentSignUp.putExtra(PreferenceKeys.ADDRESS2.getKey(), strAddress2);
                    intentSignUp.putExtra(PreferenceKeys.STATE.getKey(), strState);
                    intentSignUp.putExtra(PreferenceKeys.CITY.getKey(), strCity);
                    intentSignUp.putExtra(PreferenceKeys.ZIP_EXT.getKey(), strZip);
                    intentSignUp.putExtra(PreferenceKeys.PRIMARY_PHONE.getKey(), strPhone);

                    if (!comingFor.equals(IntentKeys.SOCIAL_REGISTRATION.getKey())) {
                        intentSignUp.putExtra(PreferenceKeys.PASSWORD.getKey(), strPassword);
                    }

                    // By this point planNameForMatching is the Title of the matched WLM entry, or
                    // the lookup's PlanName if nothing matched.
                    intentSignUp.putExtra("plan_name", planNameForMatching);
                    // descriptionSiteWatchAPI is the matched entry's Description, or empty when an
                    // entry before the end failed to match and reset it.
                    intentSignUp.putExtra("plan_description", descriptionSiteWatchAPI);
                    intentSignUp.putExtra("plan_exp", planDate);
                    intentSignUp.putExtra("wash_credit", planWashCredits);
                    intentSignUp.putExtra("sales_id", "");
                    intentSignUp.putExtra("prepaid_code", "");
                    intentSignUp.putExtra("plan_type", planType);
                    intentSignUp.putExtra("sale_type", "plan");
                    // The price comes from the WLM callback. A match sets "0", and a DRB item with
                    // the matched slot replaces it. Example: matched slot "3" with DRB items in
                    // slots "1" and "3" sends the second item's amount; with no DRB item in slot
                    // "3" it stays "0".
                    intentSignUp.putExtra("sale_price", amountSiteWatchAPI);
                    // sales_id, prepaid_code, sale_type and plan_status are fixed values here
                    // rather than values taken from the lookup.
                    intentSignUp.putExtra("plan_status", "PLAN_STATUS_ACTIVE");
                    intentSignUp.putExtra("slot_number", slotNumberToMatch);

                    intentSignUp.putExtra(IntentKeys.COMING_FROM.getKey(), IntentKeys.EXISTING_CUSTOMER.getKey());
                    startActivity(intentSignUp);
                } else {
                    // Without oldCustomer, only the registration basics are forwarded: names for
                    // social registration, the password otherwise.
                    Intent intentSignUp = new Intent(UpdateCustomerRecord.this, SignUpActivity.class);
                    intentSignUp.putExtra(IntentKeys.COMING_FOR.getKey(), comingFor);
                    intentSignUp.putExtra(PreferenceKeys.EMAIL.getKey(), strEmail);
                    if (comingFor.equals(IntentKeys.SOCIAL_REGISTRATION.getKey())) {
                        intentSignUp.putExtra(PreferenceKeys.FIRST_NAME.getKey(), strFirstName);
                        intentSignUp.putExtra(PreferenceKeys.LAST_NAME.getKey(), strLastName);
                    } else {
                        intentSignUp.putExtra(PreferenceKeys.PASSWORD.getKey(), strPassword);
                    }
                    startActivity(intentSignUp);
                }

            }
        });



    }

    /**
     * These hold the WLM entry being examined. Each loop pass overwrites them, and
     * resetValuesForSync clears them after a non-match, so after a match they describe that entry.
     */
    String itemSiteWatchAPI = "";
    String slotNumberSiteWatchAPI = "";
    String titleSiteWatchAPI = "";
    String descriptionSiteWatchAPI = "";
    String notesSiteWatchAPI = "";
    String amountSiteWatchAPI = "";
    String giftUrlSiteWatchAPI = "";
    String freeWashSiteWatchAPI = "";

    /**
     * The slot of the matched WLM entry. It is used to find the DRB price and is forwarded as
     * slot_number. It is empty when the last examined entry did not match.
     */
    String slotNumberToMatch = "";




    /**
     * Fetches "/items" from the same environment base URL as the lookup. It fills
     * listOfItemsFromDRB, then continues to the WLM pass or club fetch named by forWhat, so the
     * price lists are always in place before matching starts.
     */
    private void callGETItemsAPI(final String forWhat) {

        Retrofit retrofitClient = APIFactoryDRB.getRetrofitClientDRB(this,"GET",getResources().getString(R.string.site_watch_api_environment) + "/items", null);

        EndPointInterfaceDRB getResponse = retrofitClient.create(EndPointInterfaceDRB.class);
        //Defined params
        Call<ResponseBody> call = getResponse.getItems();

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    if (response.code() == 200) {

                        try {
                            JSONObject object = new JSONObject(HelperMethods.responseYesSuccessful(response));
                            // A new list on every call keeps items from an earlier lookup out of
                            // this one. Without an "Items" array the list stays empty, and no
                            // price can be found later.
                            listOfItemsFromDRB = new ArrayList<>();
                            if (object.has("Items")) {
                                JSONArray itemArray = object.getJSONArray("Items");
                                for (int i = 0; i < itemArray.length(); i++) {
                                    ItemModel model = new ItemModel();
                                    // Each item needs all four string keys. A missing key throws
                                    // JSONException, which hides the progress bar and ends the
                                    // chain.
                                    model.setAmount(itemArray.getJSONObject(i).getString("Amount"));
                                    model.setItemName(itemArray.getJSONObject(i).getString("ItemName"));
                                    model.setItemType(itemArray.getJSONObject(i).getString("ItemType"));
                                    model.setSlotNumber(itemArray.getJSONObject(i).getString("SlotNumber"));
                                    listOfItemsFromDRB.add(model);
                                }
                            }

                            if (forWhat.equals(IntentKeys.PASS_PLAN.getKey())) {
                                callGETWLMPassPlans();
                            } else if (forWhat.equals(IntentKeys.CLUB_PLAN.getKey())) {
                                callGETWLMClubPlans();
                            }

                        } catch (JSONException e) {
                            CustomProgressBar.hideProgressBar();
                            e.printStackTrace();
                        }
                    }
                } else if (!response.isSuccessful()) {
                    CustomProgressBar.hideProgressBar();
                    try {
                        HelperMethods.responseNotSuccessful(response, UpdateCustomerRecord.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(UpdateCustomerRecord.this, HTTPKeys.RETROFIT_FAILURE);
            }
        });


    }

    /**
     * listOfItemsFromDRB is assigned only in callGETItemsAPI. The WLM callbacks read it, which is
     * safe because they are started only after that assignment.
     */
    private ArrayList<ItemModel> listOfItemsFromDRB;
    private ArrayList<PlanModel> listOfPassPlanFromWLM;
    private ArrayList<PlanModel> listOfClubPlanFromWLM;

    /**
     * Fetches the configured pass plans and looks for the entry whose Item equals
     * planNameForMatching. The first match wins and ends the loop, so its Title, SlotNumber and
     * Description stay in the fields. Every non-matching entry before it clears them again. With
     * entries A and B where only B matches, A's values are cleared, B's are kept, and nothing
     * after B is read.
     */
    private void callGETWLMPassPlans() {

        // Replaced on each call.
        listOfPassPlanFromWLM = new ArrayList<>();
        Retrofit retrofitClient = APIFactoryWLM.getRetrofitClientWLM(this);
        EndPointInterfaceWLM getResponse = retrofitClient.create(EndPointInterfaceWLM.class);
        //Defined params
        Call<ResponseBody> call = getResponse.getConfigurableItemById(getResources().getString(R.string.api_organisation_code), "passplans");

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    if (response.code() == 200) {

                        try {
                            listOfPassPlanFromWLM.clear();
                            // A body that is not a JSON array throws JSONException and reaches the
                            // catch. An empty array "[]" passes the string checks, the loop never
                            // runs, and the sign-up screen still opens with the fields as they
                            // were.
                            JSONArray mainArray = new JSONArray(HelperMethods.responseYesSuccessful(response));
                            String jsonInString = mainArray.toString();
                            if (!jsonInString.equals("null") && !jsonInString.equals("")) {
                                JSONArray jsonArray = new JSONArray(jsonInString);
                                for (int i = 0; i < jsonArray.length(); i++) {

                                    // getString throws when an entry lacks any of these keys, so
                                    // one malformed entry abandons the whole response through the
                                    // catch.
                                    itemSiteWatchAPI = jsonArray.getJSONObject(i).getString("Item");
                                    slotNumberSiteWatchAPI = jsonArray.getJSONObject(i).getString("SlotNumber");
                                    titleSiteWatchAPI = jsonArray.getJSONObject(i).getString("Title");
                                    descriptionSiteWatchAPI = jsonArray.getJSONObject(i).getString("Description");
                                    notesSiteWatchAPI = jsonArray.getJSONObject(i).getString("Notes");
                                    // Each entry's amount starts at "0"; the DRB loop below
                                    // replaces it once a slot matches.
                                    amountSiteWatchAPI = "0";
                                    giftUrlSiteWatchAPI = jsonArray.getJSONObject(i).getString("GiftPassURL");
                                    freeWashSiteWatchAPI= jsonArray.getJSONObject(i).getString("FreeWash");


                                    // The comparison is exact and case-sensitive. After a match,
                                    // planNameForMatching holds the entry's Title rather than the
                                    // lookup's PlanName.
                                    if(planNameForMatching.equals(itemSiteWatchAPI)) {
                                        planNameForMatching = titleSiteWatchAPI;
                                        slotNumberToMatch = slotNumberSiteWatchAPI;
                                        break;
                                    } else {
                                        // reset the values
                                        resetValuesForSync();
                                    }

                                }

                                // DRB items: take the price of the matched slot
                                for (int j = 0; j < listOfItemsFromDRB.size(); j++) {
                                    // The first DRB item whose slot equals slotNumberToMatch
                                    // supplies the amount. When no entry matched,
                                    // slotNumberToMatch is empty, so only an item with an empty
                                    // slot number could match.
                                    if(listOfItemsFromDRB.get(j).getSlotNumber().equals(slotNumberToMatch)){
                                        amountSiteWatchAPI = listOfItemsFromDRB.get(j).getAmount();
                                        break;
                                    }
                                }


                                // Hidden before the confirmation dialog, and the return skips the
                                // empty-response branch.
                                CustomProgressBar.hideProgressBar();
                                moveToSignUpScreen();
                                return;
                            } else {
                                CustomProgressBar.hideProgressBar();
                            }
                        } catch (JSONException e) {
                            CustomProgressBar.hideProgressBar();
                            e.printStackTrace();
                        }

                    }
                } else if (!response.isSuccessful()) {
                    CustomProgressBar.hideProgressBar();
                    try {
                        HelperMethods.responseNotSuccessful(response, UpdateCustomerRecord.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(UpdateCustomerRecord.this, HTTPKeys.RETROFIT_FAILURE);
            }
        });


    }

    /**
     * Works like callGETWLMPassPlans but fetches "clubplans" and builds the same fields from that
     * list. Here the progress bar is hidden once after both the success and empty outcomes instead
     * of before navigation.
     */
    private void callGETWLMClubPlans() {

        Retrofit retrofitClient = APIFactoryWLM.getRetrofitClientWLM(this);
        EndPointInterfaceWLM getResponse = retrofitClient.create(EndPointInterfaceWLM.class);
        //Defined params
        Call<ResponseBody> call = getResponse.getConfigurableItemById(getResources().getString(R.string.api_organisation_code), "clubplans");

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    if (response.code() == 200) {

                        try {
                            listOfClubPlanFromWLM = new ArrayList<>();

                            JSONArray mainArray = new JSONArray(HelperMethods.responseYesSuccessful(response));
                            String jsonInString = mainArray.toString();
                            if (!jsonInString.equals("null") && !jsonInString.equals("")) {
                                JSONArray jsonArray = new JSONArray(jsonInString);
                                for (int i = 0; i < jsonArray.length(); i++) {

                                    itemSiteWatchAPI = jsonArray.getJSONObject(i).getString("Item");
                                    slotNumberSiteWatchAPI = jsonArray.getJSONObject(i).getString("SlotNumber");
                                    titleSiteWatchAPI = jsonArray.getJSONObject(i).getString("Title");
                                    descriptionSiteWatchAPI = jsonArray.getJSONObject(i).getString("Description");
                                    notesSiteWatchAPI = jsonArray.getJSONObject(i).getString("Notes");
                                    amountSiteWatchAPI = "0";
                                    giftUrlSiteWatchAPI = jsonArray.getJSONObject(i).getString("GiftPassURL");
                                    freeWashSiteWatchAPI= jsonArray.getJSONObject(i).getString("FreeWash");


                                    // Same matching rule as for pass plans: the first exact Item
                                    // match wins, its Title replaces planNameForMatching, and the
                                    // loop ends.
                                    if(planNameForMatching.equals(itemSiteWatchAPI)) {
                                        planNameForMatching = titleSiteWatchAPI;
                                        slotNumberToMatch = slotNumberSiteWatchAPI;
                                        break;
                                    } else {
                                        // reset the values
                                        resetValuesForSync();
                                    }

                                }

                                // DRB items: take the price of the matched slot
                                for (int j = 0; j < listOfItemsFromDRB.size(); j++) {
                                    if(listOfItemsFromDRB.get(j).getSlotNumber().equals(slotNumberToMatch)){
                                        amountSiteWatchAPI = listOfItemsFromDRB.get(j).getAmount();
                                        break;
                                    }
                                }


                                // moveToSignUpScreen only shows the confirmation dialog, so the
                                // hide call below still runs right after it.
                                moveToSignUpScreen();

                            }

                            // Runs after a match as well as after an empty response.
                            CustomProgressBar.hideProgressBar();
                        } catch (JSONException e) {
                            CustomProgressBar.hideProgressBar();
                            e.printStackTrace();
                        }

                    }
                } else if (!response.isSuccessful()) {
                    CustomProgressBar.hideProgressBar();
                    try {
                        HelperMethods.responseNotSuccessful(response, UpdateCustomerRecord.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(UpdateCustomerRecord.this, HTTPKeys.RETROFIT_FAILURE);

            }
        });


    }

    /**
     * Starts empty and is set from the lookup response's PlanName. On a match it is replaced by
     * the WLM Title.
     */
    private String planNameForMatching = "";


    /**
     * Clears every value taken from a WLM plan entry, along with the matched slot, the plan status
     * and the wash credits. planNameForMatching is left as it is so later entries can still be
     * compared against it.
     */
    private void resetValuesForSync() {
        itemSiteWatchAPI = "";
        slotNumberSiteWatchAPI = "";
        titleSiteWatchAPI = "";
        descriptionSiteWatchAPI = "";
        notesSiteWatchAPI = "";
        amountSiteWatchAPI = "";
        giftUrlSiteWatchAPI = "";
        freeWashSiteWatchAPI = "";

        // slotNumberToMatch is cleared only for entries before a match, because the loop breaks on
        // the match, so a match always leaves its slot set.
        slotNumberToMatch = "";
        // The plan status is read by the lookup callback before this chain starts, so clearing it
        // here does not change that decision.
        planStatusSiteWatchAPI = "";
        washCreditSiteWatchAPI = "";
    }

    /**
     * Set from the lookup's PlanStatus or Status and compared with "Expired" before the items
     * fetch begins.
     */
    String planStatusSiteWatchAPI = "";
    private String washCreditSiteWatchAPI = "";

    /**
     * An inner, non-static AsyncTask, so it holds a reference to the activity and reads its
     * resources, oldCustomer, strEmail and strPassword. It turns a user-pool session into AWS
     * session credentials through the identity pool named in resources, in region US_EAST_1.
     */
    class AWSSessionToken extends AsyncTask<CognitoUserSession, Void, AWSSessionCredentials> {

        /**
         * Keeps the last failure from the first attempt; it is only logged.
         */
        private Exception exception;
        String identityId = "";

        @Override
        protected AWSSessionCredentials doInBackground(CognitoUserSession... params) {
            CognitoCachingCredentialsProvider credentialsProvider = null;
            try {
                credentialsProvider = new CognitoCachingCredentialsProvider(
                        UpdateCustomerRecord.this,
                        getResources().getString(R.string.aws_federated_identity_id),
                        Regions.US_EAST_1);

                Map<String, String> logins = new HashMap<String, String>();

                // The login key joins two string resources, the provider id and the user pool id.
                // The value is the session's ID token, so the credentials belong to the signed-in
                // user.
                logins.put(
                        getResources().getString(R.string.aws_login_provider_id) + getResources().getString(R.string.aws_user_pool_id),
                        params[0].getIdToken().getJWTToken());

                credentialsProvider.setLogins(logins);

                // The same login is given to CognitoSyncClientManager so that its client works
                // under the same identity.
                CognitoSyncClientManager.addLogins(
                        getResources().getString(R.string.aws_login_provider_id) + getResources().getString(R.string.aws_user_pool_id),
                        params[0].getIdToken().getJWTToken());

                // getCredentials can involve network work, which is why this runs in
                // doInBackground and not on the main thread.
                return credentialsProvider.getCredentials();
            } catch (Exception e) {
                exception = e;
                Log.e("DRB", exception.toString());
            }

            // One more try; when it fails as well, null goes to onPostExecute, which reports it.
            try {
                // If the first failure came from building the provider, credentialsProvider is
                // still null, so this call throws NullPointerException, which is caught and turned
                // into null.
                return credentialsProvider.getCredentials();
            } catch (Exception retryFailure) {
                Log.e("DRB", retryFailure.toString());
                return null;
            }
        }

        @Override
        protected void onPostExecute(AWSSessionCredentials awsSessionCredentials) {
            // No credentials: the fetch failed and the flow stops here.
            if (awsSessionCredentials == null) {
                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(UpdateCustomerRecord.this, HTTPKeys.RETROFIT_FAILURE);
                return;
            }
            // The access key, secret key and session token are stored under three separate
            // preference keys in DRBPreference.
            DRBPreference.getInstance(UpdateCustomerRecord.this).addValue(PreferenceKeys.ACCESS_KEY, awsSessionCredentials.getAWSAccessKeyId());
            DRBPreference.getInstance(UpdateCustomerRecord.this).addValue(PreferenceKeys.SECRET_KEY, awsSessionCredentials.getAWSSecretKey());
            DRBPreference.getInstance(UpdateCustomerRecord.this).addValue(PreferenceKeys.SESSION_TOKEN, awsSessionCredentials.getSessionToken());

            // A lookup continues to the plan calls, a simple registration to the sign-up form.
            if(oldCustomer) {
                // The progress bar stays visible; the lookup callbacks hide it when they finish or
                // fail.
                checkWhichApiNeedToCall();
            } else {
                CustomProgressBar.hideProgressBar();
                // This branch is reached only for the non-social flow, so SIMPLE_REGISTRATION is
                // sent along with the email and password gathered earlier.
                Intent intentSignUp = new Intent(UpdateCustomerRecord.this, SignUpActivity.class);
                intentSignUp.putExtra(IntentKeys.COMING_FOR.getKey(), IntentKeys.SIMPLE_REGISTRATION.getKey());
                intentSignUp.putExtra(PreferenceKeys.EMAIL.getKey(), strEmail);
                intentSignUp.putExtra(PreferenceKeys.PASSWORD.getKey(), strPassword);
                startActivity(intentSignUp);
            }
        }
    }


}
