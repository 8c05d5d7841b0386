/*
 * Shows a purchase summary (the customer's stored profile, the chosen plan and, when one was
 * given, a card) and runs the purchase against the site API when the customer confirms. On start
 * it reads the customer's id, code, last name and creation type from DRBPreference, fills the plan
 * and card views from the intent, then fetches the customer record and caches each field in
 * DRBPreference before setData draws the profile from there. The comingFor mode comes from the
 * intent or from an edit screen's result. It decides which sections and terms show and which call
 * chain confirm starts: a PATCH to /passplan for a pass-plan change, otherwise a PUT to /sale that
 * opens a sale and a POST that pays it. The open sale's id is kept both in strSalesId and under
 * SALES_ID, so a repeated confirm pays the same sale. After payment the club or pass plan is read
 * back, saved as the single CUSTOMER_PLAN record in a Cognito dataset and synced, and PlanSuccess
 * is started.
 */
package com.zensarel.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.SyncConflict;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.zensarel.R;
import com.zensarel.cognito.CognitoSyncClientManager;
import com.zensarel.cognito.DataSynchronization;
import com.zensarel.data.PlanModel;
import com.zensarel.data.constant.Constants;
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
import com.zensarel.webservice.APIFactoryDRB;
import com.zensarel.webservice.EndPointInterfaceDRB;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The two RefreshPage callbacks at the end are empty. The dataset write in savePlanRecord reports
 * through the sync callback field instead.
 */
public class PlanConfirmation extends AppCompatActivity implements DataSynchronization.RefreshPage {

    private Toolbar toolBar;
    private ImageView moveToHome;
    private ImageView moveBack;
    private TextView textViewName;
    private TextView textViewAddress;
    private TextView textViewPhoneNumber;
    private TextView textViewEmail;
    private TextView textViewCountry;
    private TextView textViewState;
    private TextView textViewCity;
    private TextView textViewZipCode;
    private TextView textViewPlanName;
    private TextView textViewDescription;
    private TextView textViewCreditCardNumber;
    private TextView textViewExpiryDate;
    private TextView textViewZipCodeCard;
    private View buttonConfirm;

    private RelativeLayout borderThree;
    private TextView centerTextForPlan;
    /**
     * Copy of customerID, taken once in onCreate. Every request body and plan URL uses this copy,
     * so a later getCustomerPreference refresh after a profile edit does not change it.
     */
    private String strCustomerId;
    private LinearLayout layout_terms_of_service;
    private CheckBox checkbox_terms;
    private TextView termsOfAgreement;

    private CardView creditCardLayout;
    private ImageView editPersonalDetail;
    private ImageView editSelectedPlan;
    private ImageView editCreditCard;
    /**
     * Purchase mode: one of the IntentKeys COMING_FOR values, or empty until getValuesFromIntent
     * or a plan edit result sets it. It drives section visibility, the branch validateFields
     * takes, which plan is read back after payment, and the mode passed to the edit and success
     * screens.
     */
    private String comingFor = "";

    /**
     * Plan being bought. It is replaced when the plan edit screen returns. Its slot number and
     * amount go into every sale request, and its title and description go into the views, the
     * terms dialog and the saved plan record.
     */
    private PlanModel planModel = null;
    /**
     * Card map with the keys AcctNum, Month, Year, ZipCode and Cvv, from the previous screen or
     * the card edit screen. Null means no card was given: callSalesPostApi then sends an IBTender
     * tender and does not save card data.
     */
    private HashMap<String, String> cardDetail = null;

    /**
     * Card parts split out of cardDetail. They feed the card views, the map handed to the card
     * edit screen and the pass-plan PATCH body. callSalesPostApi reloads them from cardDetail
     * before building its request.
     */
    private String strCardNumber = "";
    private String strZip = "";
    private String strMonth = "";
    private String strYear = "";
    private String strCvv = "";

    /**
     * Id of the sale opened by the PUT, or returned by the PATCH or POST. It is the Id of the POST
     * body and, for customers who are not permanent, the key of the saved plan record. It stays
     * empty until a sale exists or savePlanRecord takes one from an older record.
     */
    private String strSalesId = "";

    /**
     * Filled by getCustomerPreference. customerCode and customerLastName build the customer
     * lookup, and customerCreationType chooses between the permanent and other lookups and between
     * the two plan-record keys.
     */
    private String customerID = "";
    private String customerCode = "";
    private String customerLastName = "";
    private String customerCreationType = "";

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with CalligraphyContextWrapper lets the Calligraphy font
        // handling apply to the views this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan_confirmation);
        // A sale left open by another purchase (a declined card on another screen) is not paid
        // for this one: the first confirm here opens a new sale, which supersedes it on the server.
        DRBPreference.getInstance(PlanConfirmation.this).removeValue(PreferenceKeys.SALES_ID);
        // Customer fields are loaded first. strCustomerId is copied from customerID on the next
        // line, and the lookup below needs the code, last name and creation type.
        getCustomerPreference();
        strCustomerId = customerID;
        // Views must be bound before getValuesFromIntent, which writes their text and hides or
        // shows sections that initViews found.
        initViews();
        getValuesFromIntent();
        // With no connection the profile section stays unfilled, while the plan and card parts,
        // taken from the intent, still show.
        if (CheckInternet.isInternetOn(this)) {
            callGetCustomerInfo();
        } else {
            DialogConstant.showInternetNotWorking(this);
        }
    }

    private void getCustomerPreference() {
        // Called again from onActivityResult after a profile update, so the next lookup uses any
        // changed code or last name.
        customerID = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_ID_KEY);
        customerCode = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_CODE_KEY);
        customerLastName = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_LAST_NAME);
        customerCreationType = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_CREATION_TYPE);
    }

    /**
     * to get the values from the previous page
     */
    public void getValuesFromIntent() {
        if (getIntent() != null) {
            // Each mode sets the terms visibility. Pass plan, pass-plan change and switch show the
            // terms. The club modes hide them, and the zero-amount club mode also hides
            // borderThree. A missing or unknown mode leaves comingFor empty and the terms hidden,
            // as initViews left them.
            if (getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()) != null) {
                if (getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey())
                               .equals(IntentKeys.CLUB_PLAN_ZERO.getKey())) {
                    comingFor = IntentKeys.CLUB_PLAN_ZERO.getKey();
                    borderThree.setVisibility(View.GONE);
                    layout_terms_of_service.setVisibility(View.GONE);
                } else if (getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey())
                                      .equals(IntentKeys.CLUB_PLAN.getKey())) {
                    comingFor = IntentKeys.CLUB_PLAN.getKey();
                    layout_terms_of_service.setVisibility(View.GONE);
                } else if (getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey())
                                      .equals(IntentKeys.PASS_PLAN.getKey())) {
                    comingFor = IntentKeys.PASS_PLAN.getKey();
                    layout_terms_of_service.setVisibility(View.VISIBLE);
                } else if (getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey())
                                      .equals(IntentKeys.CHANGE_MY_PASS_PLAN.getKey())) {
                    comingFor = IntentKeys.CHANGE_MY_PASS_PLAN.getKey();
                    layout_terms_of_service.setVisibility(View.VISIBLE);
                } else if (getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey())
                                      .equals(IntentKeys.SWITCH_PLAN.getKey())) {
                    comingFor = IntentKeys.SWITCH_PLAN.getKey();
                    layout_terms_of_service.setVisibility(View.VISIBLE);
                } else if (getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey())
                                      .equals(IntentKeys.UPGRADE_CLUB_PLAN.getKey())) {
                    comingFor = IntentKeys.UPGRADE_CLUB_PLAN.getKey();
                    layout_terms_of_service.setVisibility(View.GONE);
                }
            }
            // The caller must send PLAN_DETAIL: planModel is used on the next line and by every
            // later request, with no null check.
            planModel = getIntent().getExtras().getParcelable(IntentKeys.PLAN_DETAIL.getKey());
            textViewPlanName.setText(planModel.getTitle());
            textViewDescription.setText(planModel.getDescription());
            cardDetail = (HashMap<String, String>)
                    getIntent().getSerializableExtra(IntentKeys.CARD_DETAIL.getKey());
            // With no card extra the card section is hidden. validateFields then takes its no-card
            // branch, and callSalesPostApi sends an IBTender tender.
            if (cardDetail != null) {
                strCardNumber = cardDetail.get("AcctNum");
                // The view gets maskNumber's output, while strCardNumber keeps the number from the
                // map for requests and for the card edit screen.
                textViewCreditCardNumber.setText(HelperMethods.maskNumber(strCardNumber));
                strMonth = cardDetail.get("Month");
                strYear = cardDetail.get("Year");
                // Month and year are joined with a slash exactly as stored in the map, with no
                // padding or reformatting.
                textViewExpiryDate.setText(strMonth + "/" + strYear);
                strZip = cardDetail.get("ZipCode");
                strCvv = cardDetail.get("Cvv");
                textViewZipCodeCard.setText(strZip);
                creditCardLayout.setVisibility(View.VISIBLE);
            } else {
                creditCardLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * to initialize the ui components
     */
    private void initViews() {
        toolBar = (Toolbar) findViewById(R.id.common_tool_bar);
        // The home and back icons sit inside the shared toolbar layout, so they are looked up from
        // the toolbar rather than from the activity.
        moveToHome = (ImageView) toolBar.findViewById(R.id.image_view_home);
        moveToHome.setOnClickListener(listenersForTheScreen);
        moveBack = (ImageView) toolBar.findViewById(R.id.image_view_back);
        moveBack.setOnClickListener(listenersForTheScreen);
        textViewName = (TextView) findViewById(R.id.text_view_name);
        textViewAddress = (TextView) findViewById(R.id.text_view_address);
        textViewPhoneNumber = (TextView) findViewById(R.id.text_view_phone_number);
        textViewEmail = (TextView) findViewById(R.id.text_view_email);
        textViewCountry = (TextView) findViewById(R.id.text_view_country);
        textViewState = (TextView) findViewById(R.id.text_view_state);
        textViewCity = (TextView) findViewById(R.id.text_view_city);
        textViewZipCode = (TextView) findViewById(R.id.text_view_zip_code);
        textViewPlanName = (TextView) findViewById(R.id.text_view_plan_name);
        textViewDescription = (TextView) findViewById(R.id.text_view_description);
        textViewCreditCardNumber = (TextView) findViewById(R.id.text_view_cc_card_number);
        textViewExpiryDate = (TextView) findViewById(R.id.text_view_expiry_date);
        textViewZipCodeCard = (TextView) findViewById(R.id.text_view_zip_code_card);
        // Although cast to TextView, the confirm control is held as a plain View, because only its
        // click listener is needed.
        buttonConfirm = (TextView) findViewById(R.id.button_confirm);
        buttonConfirm.setOnClickListener(listenersForTheScreen);

        creditCardLayout = (CardView) findViewById(R.id.credit_card_layout);
        editPersonalDetail = (ImageView) findViewById(R.id.edit_personal_detail);
        editPersonalDetail.setOnClickListener(listenersForTheScreen);
        editSelectedPlan = (ImageView) findViewById(R.id.edit_selected_plan);
        editSelectedPlan.setOnClickListener(listenersForTheScreen);
        editCreditCard = (ImageView) findViewById(R.id.edit_credit_card);
        editCreditCard.setOnClickListener(listenersForTheScreen);

        borderThree = (RelativeLayout) findViewById(R.id.border_three);
        centerTextForPlan = (TextView) findViewById(R.id.center_text_for_plan);

        layout_terms_of_service = (LinearLayout) findViewById(R.id.layout_terms_of_service);
        // Terms start hidden. getValuesFromIntent or a plan edit result shows them for the
        // pass-plan modes, and validateFields asks for the tick only while they are visible.
        layout_terms_of_service.setVisibility(View.GONE);
        checkbox_terms = (CheckBox) findViewById(R.id.checkbox_terms);
        termsOfAgreement = (TextView) findViewById(R.id.terms_of_agreement);

        // Clicking the linked phrase opens the terms dialog. updateDrawState first applies the
        // default link styling and then replaces its colour with background_text_color.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                showPassPlanTerms();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.background_text_color));
            }
        };
        // The phrase and the span are passed as arrays of the same length, in matching order.
        HelperMethods.makeLinks(termsOfAgreement, new String[]{"Pass Plan Terms"}, new ClickableSpan[]{clickableSpan});
    }


    /**
     * Listeners for the confirm, edit, moveToHome and moveBack screen
     */
    View.OnClickListener listenersForTheScreen = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A single listener serves every clickable view on the screen and dispatches on the
            // view id.
            switch (view.getId()) {
                case R.id.button_confirm:
                    // Confirm does not call an API directly. validateFields checks the connection,
                    // the terms tick and the card, then picks the PATCH or the PUT chain by mode.
                    validateFields();
                    break;
                case R.id.image_view_back:
                    // Back finishes without setting a result, so the screen that started this one
                    // gets no data back.
                    finish();
                    break;
                case R.id.edit_credit_card:
                    if (CheckInternet.isInternetOn(PlanConfirmation.this)) {
                        // The edit screen gets the current card parts as a new map with the same
                        // keys as cardDetail. Its answer arrives in onActivityResult under
                        // REQ_CODE_FOR_EDIT_CARD and replaces cardDetail.
                        Intent intent = new Intent(PlanConfirmation.this, EditEnteredCardDetails.class);
                        HashMap<String, String> oCardData = new HashMap<>();
                        oCardData.put("AcctNum", strCardNumber);
                        oCardData.put("Month", strMonth);
                        oCardData.put("Year", strYear);
                        oCardData.put("Cvv", strCvv);
                        oCardData.put("ZipCode", strZip);
                        intent.putExtra(IntentKeys.CARD_DETAIL.getKey(), oCardData);
                        startActivityForResult(intent, Constants.REQ_CODE_FOR_EDIT_CARD);
                    } else {
                        DialogConstant.showInternetNotWorking(PlanConfirmation.this);
                    }
                    break;
                case R.id.edit_personal_detail:
                    if (CheckInternet.isInternetOn(PlanConfirmation.this)) {
                        Intent personalDetailIntent = new Intent(PlanConfirmation.this, MyInfoUpdateActivity.class);
                        // A successful profile update comes back under REQ_CODE_FOR_EDIT_MY_INFO
                        // and triggers a new customer lookup.
                        startActivityForResult(personalDetailIntent, Constants.REQ_CODE_FOR_EDIT_MY_INFO);
                    } else {
                        DialogConstant.showInternetNotWorking(PlanConfirmation.this);
                    }
                    break;
                case R.id.edit_selected_plan:
                    if (CheckInternet.isInternetOn(PlanConfirmation.this)) {
                        Intent selectedPlanIntent;
                        // Every mode except CHANGE_MY_PASS_PLAN goes to UpdateWashPlan.
                        // CHANGE_MY_PASS_PLAN and an empty comingFor go to EditSelectedPlan. Both
                        // screens receive the current mode and plan and answer under
                        // REQ_CODE_FOR_EDIT_PLAN.
                        if (comingFor.equals(IntentKeys.PASS_PLAN.getKey()) ||
                            comingFor.equals(IntentKeys.CLUB_PLAN.getKey()) ||
                            comingFor.equals(IntentKeys.CLUB_PLAN_ZERO.getKey()) ||
                            comingFor.equals(IntentKeys.UPGRADE_CLUB_PLAN.getKey()) ||
                            comingFor.equals(IntentKeys.SWITCH_PLAN.getKey())) {
                            selectedPlanIntent = new Intent(PlanConfirmation.this, UpdateWashPlan.class);
                            selectedPlanIntent.putExtra(IntentKeys.COMING_FOR.getKey(), comingFor);
                            selectedPlanIntent.putExtra(IntentKeys.PLAN_DETAIL.getKey(), planModel);
                            startActivityForResult(selectedPlanIntent, Constants.REQ_CODE_FOR_EDIT_PLAN);
                        } else {
                            selectedPlanIntent = new Intent(PlanConfirmation.this, EditSelectedPlan.class);
                            selectedPlanIntent.putExtra(IntentKeys.COMING_FOR.getKey(), comingFor);
                            selectedPlanIntent.putExtra(IntentKeys.PLAN_DETAIL.getKey(), planModel);
                            startActivityForResult(selectedPlanIntent, Constants.REQ_CODE_FOR_EDIT_PLAN);
                        }
                    } else {
                        DialogConstant.showInternetNotWorking(PlanConfirmation.this);
                    }
                    break;
                case R.id.image_view_home:
                    ActivityUtils.getInstance().moveToMenuScreen(PlanConfirmation.this);
                    break;
            }
        }
    };

    /**
     * To validate the entered fields
     */
    private void validateFields() {
        // Checks run in a fixed order: connection, then the terms tick while the terms are shown,
        // then the mode. SWITCH_PLAN and CLUB_PLAN_ZERO go straight to the sale PUT, and
        // CHANGE_MY_PASS_PLAN goes to the PATCH, with no card check. The remaining modes check the
        // card first.
        if (CheckInternet.isInternetOn(this)) {
            if ((layout_terms_of_service.getVisibility() == View.VISIBLE) && (!checkbox_terms.isChecked())) {
                DialogConstant.showValidationMessage(
                        this,
                        getResources().getString(R.string.check_plan_terms),
                        false
                );
            } else if (comingFor.equals(IntentKeys.SWITCH_PLAN.getKey())) {
                callSalesPutApi();
            } else if (comingFor.equals(IntentKeys.CHANGE_MY_PASS_PLAN.getKey())) {
                callPassPlanPatchApi();
            } else if (comingFor.equals(IntentKeys.CLUB_PLAN_ZERO.getKey())) {
                callSalesPutApi();
            } else {
                // A card counts as present if one was passed in or its section is showing. The
                // test reads the views, not the fields, so a view holding only blank_hyphen counts
                // as empty, just like an empty one.
                if (cardDetail != null || creditCardLayout.getVisibility() == View.VISIBLE) {
                    boolean blnCardFieldsEmpty = (
                            textViewCreditCardNumber.getText().toString().equals("") ||
                            textViewCreditCardNumber.getText().toString().equals(getResources().getString(R.string.blank_hyphen)) ||
                            textViewExpiryDate.getText().toString().equals("") ||
                            textViewExpiryDate.getText().toString().equals(getResources().getString(R.string.blank_hyphen)) ||
                            textViewZipCodeCard.getText().toString().equals("") ||
                            textViewZipCodeCard.getText().toString().equals(getResources().getString(R.string.blank_hyphen))
                    );
                    if (blnCardFieldsEmpty) {
                        DialogConstant.showValidationMessage(
                                this,
                                getResources().getString(R.string.val_cc_enter_card_details),
                                false
                        );
                    } else {
                        callSalesPutApi();
                    }

                } else {
                    // No credit card details were supplied. Terms that are not shown need no tick.
                    if (checkbox_terms.isChecked() || layout_terms_of_service.getVisibility() != View.VISIBLE) {
                        callSalesPutApi();
                    } else {
                        DialogConstant.showValidationMessage(
                                this,
                                getResources().getString(R.string.check_plan_terms),
                                false
                        );
                    }
                }
            }
        } else {
            DialogConstant.showInternetNotWorking(this);
        }
    }

    /**
     * Api call to get the customer information
     */
    private void callGetCustomerInfo() {
        // The callback hides this progress bar on an error status, on a network failure and on a
        // 200.
        CustomProgressBar.showProgressBar(this, false);
        String urlDRB = null;
        try {
            // Permanent customers are looked up by their encoded code alone. Other customers are
            // looked up by code plus encoded last name. Each path part is URL-encoded.
            if (customerCreationType.equals("CREATION_TYPE_PERMANENT"))
                urlDRB = this.getResources().getString(R.string.site_watch_api_environment) + "/customer/" + URLEncoder.encode(HelperMethods.encodeCustomerCode(customerCode), "UTF-8");
            else
                urlDRB = this.getResources().getString(R.string.site_watch_api_environment) + "/customer/" + URLEncoder.encode(customerCode, "UTF-8") + "/" + URLEncoder.encode(HelperMethods.encodeLastName(customerLastName));
        } catch (UnsupportedEncodingException e) {
            CustomProgressBar.hideProgressBar();
            urlDRB = null;
        }

        // The method and full URL go to the factory, and the endpoint chosen below follows the
        // same creation-type split, with the same code and last name as the URL.
        EndPointInterfaceDRB apiInterfaceDRB = APIFactoryDRB.getRetrofitClientDRB(this, "GET", urlDRB, null).create(EndPointInterfaceDRB.class);

        Call<ResponseBody> call;
        if (customerCreationType.equals("CREATION_TYPE_PERMANENT"))
            call = apiInterfaceDRB.getPermanentCustomerInfo(customerCode);
        else
            call = apiInterfaceDRB.getCustomerInfo(customerCode, customerLastName);

        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Success is mapped to 1 and failure to 0 so the reply can be switched on. Only a
                // 200 body is parsed.
                switch (response.isSuccessful() ? 1 : 0) {
                    case 1:
                        switch (response.code()) {
                            case 200:
                                try {
                                    CustomProgressBar.hideProgressBar();
                                    String resDRB = HelperMethods.responseYesSuccessful(response);
                                    JSONObject jsonObjectDRB = new JSONObject(resDRB);
                                    // Each field present in Customer is cached under its own
                                    // PreferenceKeys name. MI and ADDRESS2 are removed when
                                    // absent, so a value the customer deleted does not reappear.
                                    // Other absent fields keep whatever was stored before.
                                    if (jsonObjectDRB.has("Customer")) {
                                        JSONObject jsonObjectCustomerDetail = jsonObjectDRB.getJSONObject("Customer");
                                        if (jsonObjectCustomerDetail.has(PreferenceKeys.CODE.getKey())) {
                                            DRBPreference.getInstance(PlanConfirmation.this).addValue(PreferenceKeys.CODE, jsonObjectCustomerDetail.optString(PreferenceKeys.CODE.getKey()));
                                        }
                                        if (jsonObjectCustomerDetail.has(PreferenceKeys.CUSTOMER_ID.getKey())) {
                                            DRBPreference.getInstance(PlanConfirmation.this).addValue(PreferenceKeys.CUSTOMER_ID, jsonObjectCustomerDetail.optString(PreferenceKeys.CUSTOMER_ID.getKey()));
                                        }
                                        if (jsonObjectCustomerDetail.has(PreferenceKeys.FIRST_NAME.getKey())) {
                                            DRBPreference.getInstance(PlanConfirmation.this).addValue(PreferenceKeys.FIRST_NAME, jsonObjectCustomerDetail.optString(PreferenceKeys.FIRST_NAME.getKey()));
                                        }
                                        if (jsonObjectCustomerDetail.has(PreferenceKeys.LAST_NAME.getKey())) {
                                            DRBPreference.getInstance(PlanConfirmation.this).addValue(PreferenceKeys.LAST_NAME, jsonObjectCustomerDetail.optString(PreferenceKeys.LAST_NAME.getKey()));
                                            // The last name is also written under
                                            // CUSTOMER_LAST_NAME, the key getCustomerPreference
                                            // reads, so later lookups use the server's value.
                                            DRBPreference.getInstance(PlanConfirmation.this).addValue(PreferenceKeys.CUSTOMER_LAST_NAME, jsonObjectCustomerDetail.optString(PreferenceKeys.LAST_NAME.getKey()));
                                        }
                                        if (jsonObjectCustomerDetail.has(PreferenceKeys.MI.getKey())) {
                                            DRBPreference.getInstance(PlanConfirmation.this).addValue(PreferenceKeys.MI, jsonObjectCustomerDetail.optString(PreferenceKeys.MI.getKey()));
                                        } else {
                                            DRBPreference.getInstance(PlanConfirmation.this).removeValue(PreferenceKeys.MI);
                                        }
                                        if (jsonObjectCustomerDetail.has(PreferenceKeys.EMAIL.getKey())) {
                                            DRBPreference.getInstance(PlanConfirmation.this).addValue(PreferenceKeys.EMAIL, jsonObjectCustomerDetail.optString(PreferenceKeys.EMAIL.getKey()));
                                        }
                                        if (jsonObjectCustomerDetail.has(PreferenceKeys.PRIMARY_PHONE.getKey())) {
                                            DRBPreference.getInstance(PlanConfirmation.this).addValue(PreferenceKeys.PRIMARY_PHONE, jsonObjectCustomerDetail.optString(PreferenceKeys.PRIMARY_PHONE.getKey()));
                                        }
                                        if (jsonObjectCustomerDetail.has(PreferenceKeys.ADDRESS1.getKey())) {
                                            DRBPreference.getInstance(PlanConfirmation.this).addValue(PreferenceKeys.ADDRESS1, jsonObjectCustomerDetail.optString(PreferenceKeys.ADDRESS1.getKey()));
                                        }
                                        if (jsonObjectCustomerDetail.has(PreferenceKeys.ADDRESS2.getKey())) {
                                            DRBPreference.getInstance(PlanConfirmation.this).addValue(PreferenceKeys.ADDRESS2, jsonObjectCustomerDetail.optString(PreferenceKeys.ADDRESS2.getKey()));
                                        } else {
                                            DRBPreference.getInstance(PlanConfirmation.this).removeValue(PreferenceKeys.ADDRESS2);
                                        }
                                        if (jsonObjectCustomerDetail.has(PreferenceKeys.STATE.getKey())) {
                                            DRBPreference.getInstance(PlanConfirmation.this).addValue(PreferenceKeys.STATE, jsonObjectCustomerDetail.optString(PreferenceKeys.STATE.getKey()));
                                        }
                                        if (jsonObjectCustomerDetail.has(PreferenceKeys.COUNTRY.getKey())) {
                                            DRBPreference.getInstance(PlanConfirmation.this).addValue(PreferenceKeys.COUNTRY, jsonObjectCustomerDetail.optString(PreferenceKeys.COUNTRY.getKey()));
                                        }
                                        if (jsonObjectCustomerDetail.has(PreferenceKeys.CITY.getKey())) {
                                            DRBPreference.getInstance(PlanConfirmation.this).addValue(PreferenceKeys.CITY, jsonObjectCustomerDetail.optString(PreferenceKeys.CITY.getKey()));
                                        }
                                        if (jsonObjectCustomerDetail.has(PreferenceKeys.ZIP_EXT.getKey())) {
                                            DRBPreference.getInstance(PlanConfirmation.this).addValue(PreferenceKeys.ZIP_EXT, jsonObjectCustomerDetail.optString(PreferenceKeys.ZIP_EXT.getKey()));
                                        }
                                        if (jsonObjectCustomerDetail.has(PreferenceKeys.DO_NOT_MAIL.getKey())) {
                                            DRBPreference.getInstance(PlanConfirmation.this).addValue(PreferenceKeys.DO_NOT_MAIL, jsonObjectCustomerDetail.optString(PreferenceKeys.DO_NOT_MAIL.getKey()));
                                        }
                                        // setData reads everything back from DRBPreference, so it
                                        // also shows cached values for fields this reply left out.
                                        // It runs only when the reply has a Customer object.
                                        setData();
                                    }
                                } catch (JSONException e) {
                                    // A body that is not valid JSON leaves the profile views
                                    // unfilled. The progress bar was already hidden above.
                                    e.printStackTrace();
                                }
                                break;
                        }
                        break;
                    case 0:
                        CustomProgressBar.hideProgressBar();
                        try {
                            // responseNotSuccessful reports the error status to the user. Any
                            // exception it throws is only printed, so the screen stays as it was.
                            HelperMethods.responseNotSuccessful(response, PlanConfirmation.this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(PlanConfirmation.this, HTTPKeys.RETROFIT_FAILURE);
            }
        });
    }

    /**
     * to set the data retrieved from the API
     */
    private void setData() {
        String strCode = DRBPreference.getInstance(PlanConfirmation.this).getValue(PreferenceKeys.CODE);
        String strCustomerID = DRBPreference.getInstance(PlanConfirmation.this).getValue(PreferenceKeys.CUSTOMER_ID);
        String strFirstName = DRBPreference.getInstance(PlanConfirmation.this).getValue(PreferenceKeys.FIRST_NAME);
        String strLastName = DRBPreference.getInstance(PlanConfirmation.this).getValue(PreferenceKeys.LAST_NAME);
        // getValue is compared with equals, so it must return a non-null value for a removed key.
        // A removed MI or ADDRESS2 then reads as empty. Example: first F, MI M and last L give "F
        // M L", and with no MI "F L".
        String strMI = DRBPreference.getInstance(PlanConfirmation.this).getValue(PreferenceKeys.MI);
        if (!strMI.equals("")) {
            textViewName.setText(strFirstName + " " + strMI + " " + strLastName);
        } else {
            textViewName.setText(strFirstName + " " + strLastName);
        }
        String strEmail = DRBPreference.getInstance(PlanConfirmation.this).getValue(PreferenceKeys.EMAIL);
        textViewEmail.setText(strEmail);
        String strPrimaryPhone = DRBPreference.getInstance(PlanConfirmation.this).getValue(PreferenceKeys.PRIMARY_PHONE);
        // The phone number goes through maskPhoneNumber before display. The stored value is left
        // unchanged.
        textViewPhoneNumber.setText(HelperMethods.maskPhoneNumber(strPrimaryPhone));
        String strAddress1 = DRBPreference.getInstance(PlanConfirmation.this).getValue(PreferenceKeys.ADDRESS1);
        String strAddress2 = DRBPreference.getInstance(PlanConfirmation.this).getValue(PreferenceKeys.ADDRESS2);
        // The second address line is appended after a comma only when stored. For example, A1 and
        // A2 give "A1, A2", and A1 alone gives "A1".
        if (strAddress2.equals("")) {
            textViewAddress.setText(strAddress1);
        } else {
            textViewAddress.setText(strAddress1 + ", " + strAddress2);
        }
        String strCountry = DRBPreference.getInstance(PlanConfirmation.this).getValue(PreferenceKeys.COUNTRY);
        textViewCountry.setText(strCountry);
        String strState = DRBPreference.getInstance(PlanConfirmation.this).getValue(PreferenceKeys.STATE);
        textViewState.setText(strState);
        String strCity = DRBPreference.getInstance(PlanConfirmation.this).getValue(PreferenceKeys.CITY);
        textViewCity.setText(strCity);
        String strZipExt = DRBPreference.getInstance(PlanConfirmation.this).getValue(PreferenceKeys.ZIP_EXT);
        textViewZipCode.setText(strZipExt);
    }


    /**
     * to get result from previous screen
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Card edit result: the returned map replaces cardDetail and refreshes all card fields and
        // views. The card section's visibility is left as it was.
        if ((requestCode == Constants.REQ_CODE_FOR_EDIT_CARD) && (resultCode == Constants.RES_CODE_FOR_EDIT_CARD)) {
            if (data.getSerializableExtra(IntentKeys.CARD_DETAIL.getKey()) != null) {
                // The keyboard from the card entry screen is closed before the summary is shown
                // again.
                HelperMethods.closeKeyBoard(PlanConfirmation.this);
                cardDetail = (HashMap<String, String>) data.getSerializableExtra(IntentKeys.CARD_DETAIL.getKey());
                strCardNumber = cardDetail.get("AcctNum");
                textViewCreditCardNumber.setText(strCardNumber);
                textViewCreditCardNumber.setText(HelperMethods.maskNumber(strCardNumber));
                strMonth = cardDetail.get("Month");
                strYear = cardDetail.get("Year");
                textViewExpiryDate.setText(strMonth + "/" + strYear);
                strZip = cardDetail.get("ZipCode");
                strCvv = cardDetail.get("Cvv");
                textViewZipCodeCard.setText(strZip);
            }
        } else if ((requestCode == Constants.REQ_CODE_FOR_EDIT_PLAN) && (resultCode == Constants.RES_CODE_FOR_EDIT_PLAN)) {
            // A plan edit result carries the new plan and possibly a new mode, so the data intent
            // is needed for this result code.
            planModel = data.getExtras().getParcelable(IntentKeys.PLAN_DETAIL.getKey());
            // A sale already opened for the earlier plan is not paid for this one.
            DRBPreference.getInstance(PlanConfirmation.this).removeValue(PreferenceKeys.SALES_ID);
            if (data.getExtras().getString(IntentKeys.COMING_FOR.getKey()) != null) {
                comingFor = data.getExtras().getString(IntentKeys.COMING_FOR.getKey());
                // The pass plan, club upgrade and switch modes show the sections they need. Any
                // other returned mode, CHANGE_MY_PASS_PLAN and CLUB_PLAN_ZERO included, becomes
                // CLUB_PLAN. A null mode keeps the current comingFor.
                if (comingFor.equals(IntentKeys.PASS_PLAN.getKey())) {
                    comingFor = IntentKeys.PASS_PLAN.getKey();
                    creditCardLayout.setVisibility(View.VISIBLE);
                    layout_terms_of_service.setVisibility(View.VISIBLE);
                } else if (comingFor.equals(IntentKeys.UPGRADE_CLUB_PLAN.getKey())) {
                    comingFor = IntentKeys.UPGRADE_CLUB_PLAN.getKey();
                    creditCardLayout.setVisibility(View.VISIBLE);
                    borderThree.setVisibility(View.VISIBLE);
                    layout_terms_of_service.setVisibility(View.GONE);
                } else if (comingFor.equals(IntentKeys.SWITCH_PLAN.getKey())) {
                    comingFor = IntentKeys.SWITCH_PLAN.getKey();
                    creditCardLayout.setVisibility(View.VISIBLE);
                    layout_terms_of_service.setVisibility(View.VISIBLE);
                } else {
                    comingFor = IntentKeys.CLUB_PLAN.getKey();
                }
            }

            // The amount then overrides the sections. If it cannot be parsed it counts as 0. For
            // example, "19.99" shows the card section and borderThree, while "0.00", a negative
            // amount or text like "free" hides the card, borderThree and the terms.
            double amount;
                try {
                    amount = Double.parseDouble(planModel.getAmount());
                }
                catch(Exception ex) {
                    Log.e("DRB", ex.toString());
                    amount = 0;
                }

            if (amount > 0) {
                creditCardLayout.setVisibility(View.VISIBLE);
                borderThree.setVisibility(View.VISIBLE);
                // Only a club plan drops the terms: a pass plan keeps them.
                if (comingFor.equals(IntentKeys.CLUB_PLAN.getKey()) || comingFor.equals(IntentKeys.UPGRADE_CLUB_PLAN.getKey()))
                    layout_terms_of_service.setVisibility(View.GONE);
            } else {
                creditCardLayout.setVisibility(View.GONE);
                borderThree.setVisibility(View.GONE);
                layout_terms_of_service.setVisibility(View.GONE);
            }

            // Plan text is refreshed after the visibility decisions. The card fields are kept, so
            // a card entered earlier is still used when the card section reappears.
            textViewPlanName.setText(planModel.getTitle());
            textViewDescription.setText(planModel.getDescription());

        } else if ((requestCode == Constants.REQ_CODE_FOR_EDIT_MY_INFO) && (resultCode == Constants.RES_CODE_FOR_UPDATE_MY_INFO)) {
            if (CheckInternet.isInternetOn(PlanConfirmation.this)) {
                // The customer fields are reloaded before the lookup so it uses the updated code
                // or last name. strCustomerId keeps its copy from onCreate.
                getCustomerPreference();
                callGetCustomerInfo();
            } else {
                DialogConstant.showInternetNotWorking(PlanConfirmation.this);
            }
        }
    }


    private void callPassPlanPatchApi() {
        // Sends a pass-plan change as a single PATCH to /passplan. The body holds the customer id,
        // one item from planModel and credit tender data from the card fields.
        CustomProgressBar.showProgressBar(this, false);
        String urlDRB = this.getResources().getString(R.string.site_watch_api_environment) + "/passplan";
        HashMap<String, Object> requestObject = new HashMap<>();

        HashMap<String, Object> oCustomer = new HashMap<>();
        // The customer id, slot number, amount and card number are parsed here with no catch. They
        // must be numeric text, or the valueOf call throws before any request is sent.
        oCustomer.put(PreferenceKeys.CUSTOMER_ID.getKey(), Integer.valueOf(strCustomerId));
        requestObject.put("Customer", oCustomer);

        HashMap<String, Object> oSaleRequest = new HashMap<>();
        ArrayList<HashMap<String, Object>> oItems = new ArrayList<>();
        HashMap<String, Object> oItem = new HashMap<>();
        oItem.put("SlotNumber", Integer.valueOf(planModel.getSlotNumber()));
        // One item with quantity 1, priced at the plan amount parsed to a double; for example,
        // "19.99" becomes 19.99.
        oItem.put("Quantity", 1);
        oItem.put("Amount", Double.valueOf(planModel.getAmount()));
        oItems.add(oItem);
        oSaleRequest.put("Items", oItems);
        HashMap<String, Object> oTender = new HashMap<>();
        oTender.put("TenderType", "Credit");
        oTender.put("AcctNum", Long.valueOf(strCardNumber));
        // Exp is the month text followed by the year text, parsed as one integer. For example,
        // "07" and "30" give 730, because the leading zero is dropped, while "12" and "30" give
        // 1230.
        oTender.put("Exp", Integer.valueOf(strMonth + "" + strYear));
        oTender.put("Cvv", strCvv);
        oSaleRequest.put("TenderData", oTender);
        if (comingFor.equals(IntentKeys.SWITCH_PLAN.getKey())) {
            oSaleRequest.put("Id", Long.valueOf(strSalesId));
        }
        requestObject.put("SaleRequest", oSaleRequest);

        EndPointInterfaceDRB apiInterfaceDRB = APIFactoryDRB.getRetrofitClientDRB(this, "PATCH", urlDRB, null).create(EndPointInterfaceDRB.class);

        Call<ResponseBody> call = apiInterfaceDRB.changePassPlan(requestObject);
        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!response.isSuccessful()) {
                    CustomProgressBar.hideProgressBar();
                    try {
                        HelperMethods.responseNotSuccessful(response, PlanConfirmation.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }

                // On a 200 the Sale id, if any, becomes strSalesId and SALES_ID. Then the card is
                // saved and the pass plan is read back, and that read-back hides the progress bar.
                switch (response.code()) {
                    case 200:
                        try {
                            String resDRB = HelperMethods.responseYesSuccessful(response);
                            JSONObject jsonObjectDRB = new JSONObject(resDRB);
                            if (jsonObjectDRB.has("Sale")) {
                                JSONObject Sale = jsonObjectDRB.getJSONObject("Sale");
                                strSalesId = Sale.getString("Id");
                                DRBPreference.getInstance(PlanConfirmation.this).addValue(PreferenceKeys.SALES_ID, strSalesId);
                            } else {
                                CustomProgressBar.hideProgressBar();
                            }
                            // The card is saved and the pass plan fetched even when the reply has
                            // no Sale. savePlanRecord then takes the sale id from the existing
                            // record.
                            saveCardInPreference(jsonObjectDRB);
                            callGetPassPlanDetail();
                        } catch (JSONException e) {
                            CustomProgressBar.hideProgressBar();
                            e.printStackTrace();
                        }
                        break;
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(PlanConfirmation.this, HTTPKeys.RETROFIT_FAILURE);
            }
        });
    }


    private void callSalesPutApi() {
        // First step of a purchase: opens a sale with a PUT to /sale, stores its id, then pays it
        // with callSalesPostApi. An id already under SALES_ID belongs to an earlier confirm whose
        // payment did not finish. For example, a PUT that returned Id 42 followed by a declined
        // POST leaves 42 stored, so the next confirm goes straight to the POST for sale 42.
        String internalSaleId = DRBPreference.getInstance(PlanConfirmation.this).getValue(PreferenceKeys.SALES_ID);

        if ((internalSaleId != null) && (!internalSaleId.isEmpty())) {
            strSalesId = internalSaleId;
            callSalesPostApi();
            return;
        }

        // callSalesPostApi shows no progress bar of its own. The one shown here stays up through
        // the POST and the plan read-back until one of their callbacks hides it.
        CustomProgressBar.showProgressBar(this, false);
        String urlDRB = this.getResources().getString(R.string.site_watch_api_environment) + "/sale";
        HashMap<String, Object> requestDRB = new HashMap<>();

        HashMap<String, Object> oCustomer = new HashMap<>();
        oCustomer.put(PreferenceKeys.CUSTOMER_ID.getKey(), Integer.valueOf(strCustomerId));

        HashMap<String, Object> oSaleRequest = new HashMap<>();
        ArrayList<HashMap<String, Object>> oItems = new ArrayList<>();
        HashMap<String, Object> oItem = new HashMap<>();
        oItem.put("SlotNumber", Integer.valueOf(planModel.getSlotNumber()));
        oItem.put("Quantity", 1);
        oItem.put("Amount", Double.valueOf(planModel.getAmount()));
        oItems.add(oItem);
        oSaleRequest.put("Items", oItems);
        // The PUT carries the customer and items but no tender. Payment data goes only into the
        // POST.
        requestDRB.put("Customer", oCustomer);
        requestDRB.put("SaleRequest", oSaleRequest);

        EndPointInterfaceDRB apiInterfaceDRB = APIFactoryDRB.getRetrofitClientDRB(this, "PUT", urlDRB, null).create(EndPointInterfaceDRB.class);

        Call<ResponseBody> call = apiInterfaceDRB.salesPut(requestDRB);
        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!response.isSuccessful()) {
                    CustomProgressBar.hideProgressBar();
                    try {
                        HelperMethods.responseNotSuccessful(response, PlanConfirmation.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }

                switch (response.code()) {
                    case 200:
                        try {
                            String resDRB = HelperMethods.responseYesSuccessful(response);
                            JSONObject jsonObjectDRB = new JSONObject(resDRB);
                            if (jsonObjectDRB.has("Sale")) {
                                JSONObject Sale = jsonObjectDRB.getJSONObject("Sale");
                                strSalesId = Sale.getString("Id");
                                // The id is stored before paying, so a failed POST leaves it for
                                // the next confirm. callSalesPostApi clears it after a 200.
                                DRBPreference.getInstance(PlanConfirmation.this).addValue(PreferenceKeys.SALES_ID, strSalesId);
                                callSalesPostApi();
                            } else {
                                // A 200 without a Sale hides the progress bar and stops the chain.
                                // No payment is attempted and nothing is saved.
                                CustomProgressBar.hideProgressBar();
                            }
                        } catch (JSONException e) {
                            CustomProgressBar.hideProgressBar();
                            e.printStackTrace();
                        }
                        break;
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(PlanConfirmation.this, HTTPKeys.RETROFIT_FAILURE);
            }
        });
    }

    private void callSalesPostApi() {
        // Pays sale strSalesId with a POST to /sale, then reads back the club or pass plan that
        // matches comingFor. The tender is credit data from cardDetail when a card exists,
        // otherwise an IBTender tender with nothing else.
        String urlDRB = this.getResources().getString(R.string.site_watch_api_environment) + "/sale";
        HashMap<String, Object> requestDRB = new HashMap<>();

        HashMap<String, Object> oSaleRequest = new HashMap<>();
        oSaleRequest.put("Id", Long.valueOf(strSalesId));
        if (cardDetail != null) {
            HashMap<String, Object> oTender = new HashMap<>();
            // The card fields are reloaded from cardDetail, so the request and the card saved
            // later both match the current map. The Exp value is built as in callPassPlanPatchApi.
            strCardNumber = cardDetail.get("AcctNum");
            strMonth = cardDetail.get("Month");
            strYear = cardDetail.get("Year");
            strZip = cardDetail.get("ZipCode");
            strCvv = cardDetail.get("Cvv");
            oTender.put("TenderType", "Credit");
            oTender.put("AcctNum", Long.valueOf(strCardNumber));
            oTender.put("Exp", Integer.valueOf(strMonth + "" + strYear));
            oTender.put("Cvv", strCvv);
            oSaleRequest.put("TenderData", oTender);
        } else {
            HashMap<String, Object> oTender = new HashMap<>();
            oTender.put("TenderType", "IBTender");
            oSaleRequest.put("TenderData", oTender);
        }
        requestDRB.put("SaleRequest", oSaleRequest);

        EndPointInterfaceDRB apiInterfaceDRB = APIFactoryDRB.getRetrofitClientDRB(this, "POST", urlDRB, null).create(EndPointInterfaceDRB.class);

        Call<ResponseBody> call = apiInterfaceDRB.salesPost(requestDRB);
        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!response.isSuccessful()) {
                    CustomProgressBar.hideProgressBar();
                    try {
                        HelperMethods.responseNotSuccessful(response, PlanConfirmation.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }

                switch (response.code()) {
                    case 200:
                        // A 200 means the sale is settled, so SALES_ID is cleared and the next
                        // confirm opens a new sale. Any other success code keeps the id and is
                        // only logged, and the body is still handled below.
                        DRBPreference.getInstance(PlanConfirmation.this).removeValue(PreferenceKeys.SALES_ID);
                        break;
                    default:
                        Log.e("DRB", "Unexpected response code returned for POST Sale: " + response.code());
                }

                try {
                    String resDRB = HelperMethods.responseYesSuccessful(response);
                    JSONObject jsonObjectDRB = new JSONObject(resDRB);
                    // The Sale id in the reply replaces strSalesId, and that id keys the saved
                    // plan record for customers who are not permanent. A reply without a Sale
                    // hides the progress bar and ends the chain.
                    if (jsonObjectDRB.has("Sale")) {
                        JSONObject Sale = jsonObjectDRB.getJSONObject("Sale");
                        strSalesId = Sale.getString("Id");
                        // Card data is saved only when a card was used. With an IBTender tender
                        // the stored card values stay as they were.
                        if (cardDetail != null)
                            saveCardInPreference(jsonObjectDRB);
                        // The club modes, including the upgrade, read back the club plan. The pass
                        // plan, pass-plan change and switch modes read back the pass plan.
                        if (comingFor.equals(IntentKeys.CLUB_PLAN_ZERO.getKey())) {
                            callGetClubPlanDetail();
                        } else if (comingFor.equals(IntentKeys.CLUB_PLAN.getKey())) {
                            callGetClubPlanDetail();
                        } else if (comingFor.equals(IntentKeys.PASS_PLAN.getKey())) {
                            callGetPassPlanDetail();
                        } else if (comingFor.equals(IntentKeys.CHANGE_MY_PASS_PLAN.getKey())) {
                            callGetPassPlanDetail();
                        } else if (comingFor.equals(IntentKeys.SWITCH_PLAN.getKey())) {
                            callGetPassPlanDetail();
                        } else if (comingFor.equals(IntentKeys.UPGRADE_CLUB_PLAN.getKey())) {
                            callGetClubPlanDetail();
                        }
                    } else {
                        CustomProgressBar.hideProgressBar();
                    }
                } catch (JSONException e) {
                    // A reply body that cannot be parsed is only logged. No plan is read back and
                    // PlanSuccess is not started.
                    Log.e("DRB", "Error processing POST Sale result", e);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(PlanConfirmation.this, HTTPKeys.RETROFIT_FAILURE);
            }
        });
    }

    private void saveCardInPreference(JSONObject jsonObjectDRB) {
        // Stores the card for later screens: maskNumber's output of the number, plus the month,
        // year and zip. Any stored CC_CVV is removed rather than written.
        DRBPreference.getInstance(PlanConfirmation.this).addValue(PreferenceKeys.CC_CARD_NUM, HelperMethods.maskNumber(strCardNumber));
        DRBPreference.getInstance(PlanConfirmation.this).addValue(PreferenceKeys.CC_CARD_EXP_MONTH, strMonth);
        DRBPreference.getInstance(PlanConfirmation.this).addValue(PreferenceKeys.CC_CARD_EXP_YEAR, strYear);
        DRBPreference.getInstance(PlanConfirmation.this).removeValue(PreferenceKeys.CC_CVV);
        DRBPreference.getInstance(PlanConfirmation.this).addValue(PreferenceKeys.CC_CARD_ZIP, strZip);
    }

    private void callGetClubPlanDetail() {
        // Reads the customer's club plan after payment, saves it as the plan record and opens
        // PlanSuccess. The request URL and the endpoint argument both use strCustomerId.
        String urlDRB = PlanConfirmation.this.getResources().getString(R.string.site_watch_api_environment) + "/clubplan/" + strCustomerId;
        EndPointInterfaceDRB apiInterfaceDRB = APIFactoryDRB.getRetrofitClientDRB(PlanConfirmation.this, "GET", urlDRB, null).create(EndPointInterfaceDRB.class);

        Call<ResponseBody> call = apiInterfaceDRB.getCustomerClubPlan(strCustomerId);
        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!response.isSuccessful()) {
                    CustomProgressBar.hideProgressBar();
                    try {
                        HelperMethods.responseNotSuccessful(response, PlanConfirmation.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }

                switch (response.code()) {
                    case 200:
                        try {
                            // The progress bar from callSalesPutApi is hidden as soon as a 200
                            // arrives, before the body is parsed.
                            CustomProgressBar.hideProgressBar();
                            String resDRB = HelperMethods.responseYesSuccessful(response);
                            JSONObject jsonObjectDRB = new JSONObject(resDRB);
                            if (jsonObjectDRB.has("ClubPlan")) {
                                JSONObject oClubPlan = jsonObjectDRB.getJSONObject("ClubPlan");
                                // UPGRADE_CLUB_PLAN is passed on as CLUB_PLAN, and the other club
                                // modes keep their value. The saved plan_type and PlanSuccess both
                                // see the mapped mode.
                                if (comingFor.equals(IntentKeys.CLUB_PLAN_ZERO.getKey())) {
                                    comingFor = IntentKeys.CLUB_PLAN_ZERO.getKey();
                                } else if (comingFor.equals(IntentKeys.CLUB_PLAN.getKey())) {
                                    comingFor = IntentKeys.CLUB_PLAN.getKey();
                                } else if (comingFor.equals(IntentKeys.UPGRADE_CLUB_PLAN.getKey())) {
                                    comingFor = IntentKeys.CLUB_PLAN.getKey();
                                }
                                // optString turns a missing PlanExp or WashCredits into an empty
                                // string, so the record is still saved.
                                savePlanRecord(oClubPlan.optString("PlanExp"), oClubPlan.optString("WashCredits"));

                                Intent intent = new Intent(PlanConfirmation.this, PlanSuccess.class);
                                intent.putExtra(IntentKeys.COMING_FOR.getKey(), comingFor);
                                intent.putExtra(IntentKeys.PLAN_DETAIL.getKey(), planModel);
                                intent.putExtra(IntentKeys.CARD_DETAIL.getKey(), cardDetail);

                                // This activity is not finished, so it stays on the back stack
                                // under PlanSuccess.
                                startActivity(intent);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(PlanConfirmation.this, HTTPKeys.RETROFIT_FAILURE);
            }
        });
    }

    private void callGetPassPlanDetail() {
        // Reads the customer's pass plan after a PATCH or POST, saves it as the plan record and
        // opens PlanSuccess with its next recharge date.
        String urlDRB = PlanConfirmation.this.getResources().getString(R.string.site_watch_api_environment) + "/passplan/" + strCustomerId;
        EndPointInterfaceDRB apiInterfaceDRB = APIFactoryDRB.getRetrofitClientDRB(PlanConfirmation.this, "GET", urlDRB, null).create(EndPointInterfaceDRB.class);

        Call<ResponseBody> call = apiInterfaceDRB.getCustomerPassPlan(strCustomerId);
        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!response.isSuccessful()) {
                    CustomProgressBar.hideProgressBar();
                    try {
                        HelperMethods.responseNotSuccessful(response, PlanConfirmation.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // A non-success reply was reported above and still reaches this switch. Its code
                // cannot be 200, so nothing more happens.
                switch (response.code()) {
                    case 200:
                        try {
                            CustomProgressBar.hideProgressBar();
                            String resDRB = HelperMethods.responseYesSuccessful(response);
                            JSONObject jsonObjectDRB = new JSONObject(resDRB);
                            if (jsonObjectDRB.has("PassPlan")) {
                                JSONObject oPassPlan = jsonObjectDRB.getJSONObject("PassPlan");
                                // A pass-plan change or switch is passed on as PASS_PLAN.
                                // PASS_PLAN itself is unchanged.
                                if (comingFor.equals(IntentKeys.CHANGE_MY_PASS_PLAN.getKey())) {
                                    comingFor = IntentKeys.PASS_PLAN.getKey();
                                } else if (comingFor.equals(IntentKeys.SWITCH_PLAN.getKey())) {
                                    comingFor = IntentKeys.PASS_PLAN.getKey();
                                }
                                // A pass plan stores its next recharge date as plan_exp and has no
                                // wash credits. The same date goes to PlanSuccess as PLAN_EXPIRY.
                                savePlanRecord(oPassPlan.optString(PreferenceKeys.NextRechargeDate.getKey()), "");

                                Intent intent = new Intent(PlanConfirmation.this, PlanSuccess.class);
                                intent.putExtra(IntentKeys.COMING_FOR.getKey(), comingFor);
                                intent.putExtra(IntentKeys.PLAN_DETAIL.getKey(), planModel);
                                intent.putExtra(IntentKeys.CARD_DETAIL.getKey(), cardDetail);
                                intent.putExtra(IntentKeys.PLAN_EXPIRY.getKey(), oPassPlan.optString(PreferenceKeys.NextRechargeDate.getKey()));

                                startActivity(intent);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(PlanConfirmation.this, HTTPKeys.RETROFIT_FAILURE);
            }
        });
    }


    /**
     * Makes the bought or changed plan the customer's only CUSTOMER_PLAN record, keyed as CancelPlan
     * looks it up (a permanent customer's by the customer id, others' by the sale id), and syncs it.
     */
    private void savePlanRecord(String planExp, String washCredit) {
        try {
            // Opens or creates the CUSTOMER_PLAN dataset. Every failure from here to the sync,
            // including JSON and storage errors, is caught below and only logged.
            Dataset dataset = CognitoSyncClientManager.getInstance().openOrCreateDataset(DRBDataSet.CUSTOMER_PLAN.getKey());
            // Every record in the dataset is removed before the new one is put, so one plan record
            // remains. Records already marked deleted are removed too, but their sales_id is never
            // reused.
            for (Record record : dataset.getAllRecords()) {
                // A changed pass plan has no sale of its own here: it keeps the sale it replaces.
                if (strSalesId.equals("") && !record.isDeleted()) {
                    // Only the first live record read while strSalesId is still empty supplies the
                    // id. For example, a PATCH that returned no Sale leaves it empty, so a stored
                    // record with sales_id 42 carries 42 into the new record.
                    strSalesId = new JSONObject(record.getValue()).optString("sales_id");
                }
                dataset.remove(record.getKey());
            }
            JSONObject plan = new JSONObject();
            plan.put("plan_name", planModel.getTitle());
            plan.put("plan_description", planModel.getDescription());
            plan.put("plan_exp", planExp);
            plan.put("wash_credit", washCredit);
            // prepaid_code is always empty and sale_type always "plan" for records written here.
            // plan_type holds comingFor after the read-back methods mapped it.
            plan.put("sales_id", strSalesId);
            plan.put("prepaid_code", "");
            plan.put("customer_id", customerID);
            plan.put("customer_code", customerCode);
            plan.put("customer_last_name", customerLastName);
            plan.put("plan_type", comingFor);
            plan.put("sale_type", "plan");
            plan.put("sale_price", planModel.getAmount());
            plan.put("plan_status", "PLAN_STATUS_ACTIVE");
            plan.put("slot_number", planModel.getSlotNumber());
            // A permanent customer's record is keyed by customerID and any other by strSalesId.
            // For example, sale 42 for a customer who is not permanent gives the key "42".
            dataset.put(customerCreationType.equals("CREATION_TYPE_PERMANENT") ? customerID : strSalesId, plan.toString());
            // The sync reports to the sync field, which accepts conflicts and ignores failures.
            // The local put above stands whatever the sync outcome.
            dataset.synchronize(sync);
        } catch (Exception e) {
            Log.e("DRB", e.toString());
        }
    }

    private void showPassPlanTerms() {
        // Neither the back key nor a tap outside dismisses the dialog, so the close icon is the
        // only way out.
        final Dialog alert = new Dialog(PlanConfirmation.this);
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
        alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alert.setContentView(R.layout.dialog_terms_signup);
        TextView title = (TextView) alert.findViewById(R.id.terms_header);
        // The header is set to blank_hyphen and then hidden, so only the terms text shows.
        title.setText(this.getResources().getString(R.string.blank_hyphen));
        title.setVisibility(View.GONE);
        TextView content = (TextView) alert.findViewById(R.id.terms_text);
        // Terms come from DRBRememberMePreference, not DRBPreference. String.replace fills every
        // occurrence of each placeholder.
        String termsLocal = DRBRememberMePreference.getInstance(this).getValue(PreferenceKeys.PASS_PLAN_TERM);
        // The price is the dollar_symbol string followed by formatPrice of the plan amount. The
        // name placeholder is filled next with the plan title.
        String priceTextLocal = termsLocal.replace("<plan price>", this.getResources().getString(R.string.dollar_symbol) + HelperMethods.formatPrice(planModel.getAmount()));
        String nameTextLocal = priceTextLocal.replace("<plan name>", planModel.getTitle());
        content.setText(nameTextLocal);
        ImageView close = (ImageView) alert.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });
        alert.show();
    }

    @Override
    public void getDataSetAndRecord(Dataset dataset, List<Record> records) {
    }

    @Override
    public void failure(DataStorageException dse) {
    }

    /**
     * Callbacks for syncing datasets with AWS Cognito
     */
    Dataset.SyncCallback sync = new Dataset.SyncCallback() {

        @Override
        public void onSuccess(Dataset dataset, List<Record> updatedRecords) {

        }

        @Override
        public boolean onConflict(Dataset dataset, List<SyncConflict> conflicts) {
            PlanConfirmation.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
            return true;
        }

        @Override
        public boolean onDatasetDeleted(Dataset dataset, String datasetName) {
            return false;
        }

        @Override
        public boolean onDatasetsMerged(Dataset dataset, List<String> datasetNames) {
            return false;
        }

        @Override
        public void onFailure(final DataStorageException dse) {
        }
    };

    Dataset.SyncCallback syncDelete = new Dataset.SyncCallback() {
        @Override
        public void onSuccess(Dataset dataset, List<Record> updatedRecords) {
            for (int i = 0; i < updatedRecords.size(); i++) {
                dataset.remove(updatedRecords.get(i).getKey());
            }
        }

        @Override
        public boolean onConflict(Dataset dataset, List<SyncConflict> conflicts) {
            PlanConfirmation.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
            return true;
        }

        @Override
        public boolean onDatasetDeleted(Dataset dataset, String datasetName) {
            return false;
        }

        @Override
        public boolean onDatasetsMerged(Dataset dataset, List<String> datasetNames) {
            return false;
        }

        @Override
        public void onFailure(DataStorageException dse) {

        }
    };
}
