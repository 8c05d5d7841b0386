/*
 * Lets the user enter or correct a card number, expiry month and year, CVV and ZIP, checks them in
 * a fixed order, and then either hands them back to the calling screen or sends them to the server
 * as a card update. onCreate reads the intent extras first, to pick the mode and the prefill
 * values, then the stored customer values, and then binds the views so the prefilled strings can
 * be written into the fields. Confirm runs validateCard. In update mode that calls
 * callPatchAPIForUpdateCard, whose success path stores the card data and leaves through
 * moveToPreviousScreen. Otherwise the entered values go straight back as a result map keyed
 * AcctNum, Month, Year, Cvv and ZipCode. hasYearPassed and normalizeYear turn a two-digit year
 * into a full year measured against the current calendar.
 */
package com.zensarel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensarel.R;
import com.zensarel.data.PlanModel;
import com.zensarel.data.constant.Constants;
import com.zensarel.data.preference.DRBPreference;
import com.zensarel.data.preference.PreferenceKeys;
import com.zensarel.data.preference.Validation;
import com.zensarel.utility.ActivityUtils;
import com.zensarel.utility.CheckInternet;
import com.zensarel.utility.CreditCardEditText;
import com.zensarel.utility.CustomProgressBar;
import com.zensarel.utility.DialogConstant;
import com.zensarel.utility.FourDigitCardFormatWatcher;
import com.zensarel.utility.HTTPKeys;
import com.zensarel.utility.HelperMethods;
import com.zensarel.utility.IntentKeys;
import com.zensarel.webservice.APIFactoryDRB;
import com.zensarel.webservice.EndPointInterfaceDRB;
import com.stripe.android.model.Card;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Edit entered credit card details
 */

public class EditEnteredCardDetails extends AppCompatActivity {

    private Toolbar toolBar;
    private ImageView moveToHome;
    private ImageView moveBack;
    private TextView titleForScreen;
    /**
     * The input views stay null until initViews binds them, so nothing may read them before
     * onCreate has called it.
     */
    private CreditCardEditText editTextCardNumber = null;
    private EditText editTextMonth = null;
    private EditText editTextYear = null;
    private EditText editTextCvv = null;
    private EditText editTextZip = null;

    /**
     * Wrapping the base context lets the Calligraphy library apply its font settings to every view
     * this activity inflates.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private PlanModel planModel = null;
    private RelativeLayout cc_layout;
    private TextView confirmButton;
    private TextView text_view_cc_card_number;
    private String comingFor = "";
    /**
     * These start empty rather than null, so initViews writes empty text into the fields when no
     * CARD_DETAIL extra was passed.
     */
    private String strCardNumber = "";
    private String strMonth = "";
    private String strYear = "";
    private String strZip = "";
    private String strCvv = "";
    /**
     * Chooses what a successful confirm does: true sends a PATCH to the server, false returns the
     * values to the caller as an activity result.
     */
    private boolean isComingForUpdate = false;
    /**
     * Only set in update mode, where initViews shows it in cc_layout as the card currently on
     * file.
     */
    private String strCardNumberForUpdate;

    /**
     * Read from preferences in getCustomerPreference; callPatchAPIForUpdateCard parses it with
     * Integer.valueOf to build the request body.
     */
    private String customerID = "";
    private String customerCode = "";
    private String customerLastName = "";
    private HashMap<String, String> cardDetail;


    private String strSelected;
    private String strRecipientName;
    private String strRecipientEmail;
    private String strRecipientPhone;
    private String strRecipientMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Intent values must be read before initViews, because initViews uses isComingForUpdate
        // and the str fields to set visibility and prefill the inputs.
        setContentView(R.layout.activity_edit_entered_card_details);
        getValuesFromIntent();
        getCustomerPreference();
        initViews();
    }

    private void getCustomerPreference() {
        customerID = DRBPreference
                .getInstance(this)
                .getValue(PreferenceKeys
                        .CUSTOMER_ID_KEY);
        customerCode = DRBPreference
                .getInstance(this)
                .getValue(PreferenceKeys
                        .CUSTOMER_CODE_KEY);
        customerLastName = DRBPreference
                .getInstance(this)
                .getValue(PreferenceKeys
                        .CUSTOMER_LAST_NAME);
    }

    /**
     * Update mode is turned on only when the COMING_FOR extra equals the CC_UPDATE key. A
     * CARD_DETAIL extra always switches it back off, even if COMING_FOR asked for an update.
     */
    public void getValuesFromIntent() {
        if (getIntent() != null) {
            if (getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()) != null) {
                if (getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()).equals(IntentKeys.CC_UPDATE.getKey())) {
                    isComingForUpdate = true;
                    strCardNumberForUpdate = getIntent().getStringExtra(IntentKeys.CC_CARD_NUM.getKey());
                }
            } else {
                isComingForUpdate = false;
            }
            if (getIntent().getSerializableExtra(IntentKeys.CARD_DETAIL.getKey()) != null) {
                isComingForUpdate = false;
                // Expects a HashMap of strings. The keys read below are the same ones validateCard
                // and moveToPreviousScreen write, so a map this screen returned earlier can be
                // passed back in to prefill it.
                cardDetail = (HashMap<String, String>) getIntent().getSerializableExtra(IntentKeys.CARD_DETAIL.getKey());
                strCardNumber = cardDetail.get("AcctNum");
                strMonth = cardDetail.get("Month");
                strYear = cardDetail.get("Year");
                strZip = cardDetail.get("ZipCode");
                strCvv = cardDetail.get("Cvv");

            }
        }
    }

    private void initViews() {

        // *** TOOL BAR ***
        toolBar = (Toolbar) findViewById(R.id.common_tool_bar);
        // Home and back live inside the shared toolbar, so they are looked up through toolBar
        // rather than the activity root.
        moveToHome = (ImageView) toolBar.findViewById(R.id.image_view_home);
        moveToHome.setOnClickListener(listenersForTheScreen);
        moveBack = (ImageView) toolBar.findViewById(R.id.image_view_back);
        moveBack.setOnClickListener(listenersForTheScreen);
        titleForScreen = (TextView) findViewById(R.id.header_title);
        cc_layout = (RelativeLayout) findViewById(R.id.cc_layout);
        text_view_cc_card_number = (TextView) findViewById(R.id.text_view_cc_card_number);
        // The current-card block is shown only in update mode and removed from the layout
        // otherwise.
        if (isComingForUpdate) {
            text_view_cc_card_number.setText(strCardNumberForUpdate);
            cc_layout.setVisibility(View.VISIBLE);
        } else {
            cc_layout.setVisibility(View.GONE);
        }
        confirmButton = (TextView) findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(listenersForTheScreen);
        editTextCardNumber = (CreditCardEditText) findViewById(R.id.credit_card_number);
        // The number field can hold '-' separators; validateCard and the request builder strip
        // them before using the digits.
        editTextCardNumber.addTextChangedListener(new FourDigitCardFormatWatcher());
        editTextMonth = (EditText) findViewById(R.id.mm);
        editTextYear = (EditText) findViewById(R.id.yy);
        editTextCvv = (EditText) findViewById(R.id.cvv);
        editTextZip = (EditText) findViewById(R.id.editText_zip_code);
        // The watcher is attached first, so prefilled text passes through it just as typed text
        // does.
        editTextCardNumber.setText(strCardNumber);
        editTextMonth.setText(strMonth);
        editTextYear.setText(strYear);
        editTextCvv.setText(strCvv);
        editTextZip.setText(strZip);
    }
    /***************************************************
     * CLICK LISTENERS FOR THE SCREEN
     *******************************************************/


    View.OnClickListener listenersForTheScreen = new View.OnClickListener() {
        // One listener serves home, confirm and back, and picks its action from the clicked view's
        // id.
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.image_view_home:
                    ActivityUtils.getInstance().moveToMenuScreen(EditEnteredCardDetails.this);
                    break;
                case R.id.confirm_button:
                    validateCard();
                    break;
                case R.id.image_view_back:
                    finish();
                    break;
            }
        }
    };

    /*********************************************
     * VALIDATE CREDIT CARD DETAILS
     ************************************************/

    private void validateCard() {

        // Dashes are removed so that, for example, "1234-5678" reaches the Card model as
        // "12345678".
        String tmpCardNum = editTextCardNumber.getText().toString().replace("-", "").trim();
        String tmpCvc = editTextCvv.getText().toString().trim();
        String tmpZip = editTextZip.getText().toString().trim();
        // Empty month or year fields become 0 so the Card can still be built. The hasText checks
        // below report an empty field before any expiry check looks at the 0.
        Integer tmpMon = 0;
        Integer tmpYear = 0;
        if (!editTextMonth.getText().toString().trim().equals("")) {
            tmpMon = Integer.parseInt(editTextMonth.getText().toString().trim());
        }
        if (!editTextYear.getText().toString().trim().equals("")) {
            tmpYear = Integer.parseInt(editTextYear.getText().toString());
        }
        // A single Card object is built from the current input, and every card check in the chain
        // below reads from it.
        Card cardToValidate = new Card(tmpCardNum, tmpMon, tmpYear, tmpCvc);
        // validations
        if (!Validation
                .hasText(editTextCardNumber)) {
            DialogConstant
                    .showValidationMessage(this, getResources()
                            .getString(R.string.val_enter_card_number));
        }else if (!cardToValidate.validateNumber()) {
            DialogConstant
                    .showValidationMessage(this, getResources()
                            .getString(R.string.val_valid_card_number));
        }else if(editTextCardNumber.getText().toString().trim().endsWith("-")){
            DialogConstant
                    .showValidationMessage(this, getResources()
                            .getString(R.string.val_valid_card_number));
        }else if (!Validation
                .hasText(editTextMonth)) {
            DialogConstant
                    .showValidationMessage(this, getResources()
                            .getString(R.string.val_month));
        }else if (!cardToValidate.validateExpMonth()) {
            DialogConstant
                    .showValidationMessage(this, getResources()
                            .getString(R.string.val_card_exp_month));
        }else if (!Validation
                .hasText(editTextYear)) {
            DialogConstant
                    .showValidationMessage(this, getResources()
                            .getString(R.string.val_year));
        } else if (hasYearPassed(Integer.parseInt(editTextYear.getText().toString()), Calendar.getInstance())) {
            DialogConstant
                    .showValidationMessage(this, getResources()
                            .getString(R.string.val_card_val_year));
        } else if (!cardToValidate.validateExpiryDate()) {
            DialogConstant
                    .showValidationMessage(this, getResources()
                            .getString(R.string.val_card_val_date));
        } else if (!Validation
                .hasText(editTextCvv)) {
            DialogConstant
                    .showValidationMessage(this, getResources()
                            .getString(R.string.val_cvv));
        }
        else if (!cardToValidate.validateCVC()) {

            DialogConstant
                    .showValidationMessage(this, getResources()
                            .getString(R.string.val_card_valid_cvv));
        } else if (!cardToValidate.validateCard()) {
            DialogConstant
                    .showValidationMessage(this, getResources()
                            .getString(R.string.val_card_valid));
        }
        else if (!Validation
                .hasText(editTextZip)) {
            DialogConstant
                    .showValidationMessage(this, getResources()
                            .getString(R.string.val_zip));
        }
        else if (tmpZip.length()<5) {
            DialogConstant
                    .showValidationMessage(this, getResources()
                            .getString(R.string.val_zip_length), false);
        }
        else {
            // The keyboard is closed before the network call or finish, so it does not stay over
            // the next screen or the progress dialog.
            HelperMethods.closeKeyBoard(EditEnteredCardDetails.this);
            if (isComingForUpdate) {
                if (CheckInternet.isInternetOn(this)) {
                    callPatchAPIForUpdateCard();
                } else {
                    // show dialog
                    DialogConstant
                            .showInternetNotWorking(this);
                }
            } else {
                // The return path also needs connectivity. When offline, the user gets a dialog
                // and stays on this screen with the input kept.
                if (CheckInternet.isInternetOn(this)) {
                    Intent returnIntent = new Intent();
                    // Same keys and same clean-up as moveToPreviousScreen: dashes are stripped
                    // from the number and the other fields are trimmed.
                    HashMap<String, String> newCardDetail = new HashMap<>();
                    newCardDetail.put("AcctNum", editTextCardNumber.getText().toString().replace("-", ""));
                    newCardDetail.put("Month", editTextMonth.getText().toString().trim());
                    newCardDetail.put("Year", editTextYear.getText().toString().trim());
                    newCardDetail.put("Cvv", editTextCvv.getText().toString().trim());
                    newCardDetail.put("ZipCode", editTextZip.getText().toString().trim());

                    returnIntent.putExtra(IntentKeys.CARD_DETAIL.getKey(), newCardDetail);
                    // The caller tells this result apart by Constants.RES_CODE_FOR_EDIT_CARD, and
                    // reads the map back under the CARD_DETAIL key.
                    setResult(Constants.RES_CODE_FOR_EDIT_CARD, returnIntent);
                    finish();

                } else {
                    // show dialog
                    DialogConstant
                            .showInternetNotWorking(this);
                }

            }
        }
    }

    /**
     *
     *  API Call for Update Card
     *
     */

    private void callPatchAPIForUpdateCard() {

        // The progress bar stays up until a callback hides it: on a 200 response, on a
        // non-successful response, or on failure.
        CustomProgressBar.showProgressBar(EditEnteredCardDetails.this, false);
        // The full URL is the environment base string from resources followed by the fixed card
        // path.
        String baseURLString = getResources().getString(R.string.site_watch_api_environment);
        String endPoint = "/passplan/creditcard";
        String url = baseURLString + endPoint;
        // Body shape: Customer holds the numeric customer id under the CUSTOMER_ID key, and
        // TenderData holds AcctNum, Exp and Cvv.
        HashMap<String, Object> hashMapTenderData = new HashMap<>();
        HashMap<String, Object> hashMapCustomer = new HashMap<>();
        hashMapCustomer.put(PreferenceKeys.CUSTOMER_ID.getKey(), Integer.valueOf(customerID));
        hashMapTenderData.put("Customer", hashMapCustomer);
        HashMap<String, Object> hashMapTenderInfo = new HashMap<>();
        String cardNumber = editTextCardNumber.getText().toString().replace("-", "");
        // The card number is sent as a number, not text, after the dashes have been removed.
        Long cardNum = Long.valueOf(cardNumber);
        hashMapTenderInfo.put("AcctNum", cardNum);
        String tmpMon = editTextMonth.getText().toString().trim();
        String tmpYear = editTextYear.getText().toString().trim();
        String cvv = editTextCvv.getText().toString().trim();
        // Exp is the month text followed by the year text, parsed as one integer. "12" and "27"
        // give 1227, while "08" and "27" give 827, because the leading zero does not survive the
        // parse.
        Integer passMonthYear = Integer.valueOf(tmpMon + tmpYear);
        hashMapTenderInfo.put("Exp", passMonthYear);
        hashMapTenderInfo.put("Cvv", cvv);
        hashMapTenderData.put("TenderData", hashMapTenderInfo);
        // A Retrofit client is built for each call from the method name and full URL, and the
        // service interface is created from it.
        Retrofit retrofit = APIFactoryDRB.getRetrofitClientDRB(EditEnteredCardDetails.this, "PATCH", url, null);
        EndPointInterfaceDRB apiInterface = retrofit.create(EndPointInterfaceDRB.class);
        Call<ResponseBody> call = apiInterface.updateCreditCard(hashMapTenderData);
        // enqueue runs the request in the background, and Retrofit on Android delivers these
        // callbacks on the main thread, so they can touch views and show dialogs.
        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                JSONObject jsonObjectResponse;
                if (response.isSuccessful()) {
                    if (response.code() == 200) {
                        try {
                            CustomProgressBar.hideProgressBar();
                            // The body text returned by HelperMethods.responseYesSuccessful must
                            // be JSON. A parse failure lands in the JSONException catch, and the
                            // user stays on the screen.
                            jsonObjectResponse = new JSONObject(HelperMethods.responseYesSuccessful(response));
                            // write for shared preferences
                            try {
                                // Only a masked card number, the expiry, and the ZIP are saved
                                // locally. Any stored CVV is removed rather than replaced. A
                                // failure here is only logged and does not stop the navigation
                                // below.
                                DRBPreference
                                        .getInstance(EditEnteredCardDetails.this)
                                        .addValue(PreferenceKeys
                                                        .CC_CARD_NUM,
                                                HelperMethods.maskNumber(editTextCardNumber.getText().toString()));
                                DRBPreference
                                        .getInstance(EditEnteredCardDetails.this)
                                        .addValue(PreferenceKeys
                                                        .CC_CARD_EXP_MONTH,
                                                editTextMonth.getText().toString()
                                                        .trim());
                                DRBPreference
                                        .getInstance(EditEnteredCardDetails.this)
                                        .addValue(PreferenceKeys
                                                        .CC_CARD_EXP_YEAR,
                                                editTextYear.getText().toString()
                                                        .trim());
                                DRBPreference
                                        .getInstance(EditEnteredCardDetails.this)
                                        .removeValue(PreferenceKeys
                                                        .CC_CVV);
                                DRBPreference
                                        .getInstance(EditEnteredCardDetails.this)
                                        .addValue(PreferenceKeys
                                                        .CC_CARD_ZIP,
                                                editTextZip.getText().toString()
                                                        .trim());
                            } catch (Exception e) {
                                Log.e("DRB", e.toString());
                            }
                            // When the server returns a Message, the user must confirm it before
                            // the screen closes; without one the screen closes right away.
                            if(jsonObjectResponse.has("Message")) {
                                DialogConstant
                                        .showDialogForConfirmation(
                                                EditEnteredCardDetails.this,
                                                jsonObjectResponse.getString("Message"),
                                               new DialogConstant.OnConfirmedListener() {
                                                   @Override
                                                   public void onConfirmed() {
                                                       moveToPreviousScreen();
                                                   }
                                               });
                            }else{
                                moveToPreviousScreen();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (!response.isSuccessful()) {
                    CustomProgressBar.hideProgressBar();
                    try {
                        HelperMethods.responseNotSuccessful(response, EditEnteredCardDetails.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(EditEnteredCardDetails.this, HTTPKeys.RETROFIT_FAILURE);
            }
        });
    }

    /**
     * Posts the return after 400 milliseconds on a Handler tied to the calling thread's looper.
     * The result map is built from the fields when the runnable runs, using the same keys that
     * getValuesFromIntent reads.
     */
    private void moveToPreviousScreen() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                Intent returnIntent = new Intent();
                HashMap<String, String> newCardDetail = new HashMap<>();
                newCardDetail.put("AcctNum", editTextCardNumber.getText().toString().replace("-", ""));
                newCardDetail.put("Month", editTextMonth.getText().toString().trim());
                newCardDetail.put("Year", editTextYear.getText().toString().trim());
                newCardDetail.put("Cvv", editTextCvv.getText().toString().trim());
                newCardDetail.put("ZipCode", editTextZip.getText().toString().trim());

                returnIntent.putExtra(IntentKeys.CARD_DETAIL.getKey(), newCardDetail);
                setResult(Constants.RES_CODE_FOR_EDIT_CARD, returnIntent);
                finish();
            }
        }, 400);
    }
    /*************************
     *  WHETHER THE EXPIRY YEAR IS BEFORE THE CURRENT YEAR
     * *************************************************/

    static boolean hasYearPassed(int expiryYear, Calendar calendar) {
        final int normalizedExpiryYear = normalizeYear(expiryYear, calendar);
        final int currentYear = calendar.get(Calendar.YEAR);
        final boolean isExpired = normalizedExpiryYear != currentYear && normalizedExpiryYear < calendar.get(Calendar.YEAR);
        return isExpired;
    }

    /**
     * Only values from 0 to 99 are expanded. Larger entries, such as a four-digit year, and
     * negative numbers come back unchanged.
     */
    static int normalizeYear(int year, Calendar calendar) {
        if (year < 100 && year >= 0) {
            String currentYear = String.valueOf(calendar.get(Calendar.YEAR));
            // The prefix is every digit of the current year except the last two, so a four-digit
            // year gives its first two digits.
            String prefix = currentYear.substring(0, currentYear.length() - 2);
            // %02d pads single digits, so an entry of 7 becomes the prefix followed by "07" before
            // parsing. The US locale keeps the digits ASCII.
            year = Integer.parseInt(String.format(Locale.US, "%s%02d", prefix, year));
        }
        return year;
    }

}
