/*
 * Shows a gift purchase for review and places it through two chained sale requests. The plan, card
 * and recipient come from the launching intent and are held in fields. Edit screens can replace
 * them through onActivityResult. Confirm sends a PUT that creates a sale for the stored customer
 * from the plan's slot and amount, then a POST that pays that sale with the card. The sale id
 * passes between the two calls through the SALES_ID preference. After a 200 payment response that
 * holds a "Sale" object, GiftSuccess is started with every detail and the prepaid barcode.
 */
package com.zensarel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensarel.R;
import com.zensarel.data.PlanModel;
import com.zensarel.data.constant.Constants;
import com.zensarel.data.preference.DRBPreference;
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

import java.util.ArrayList;
import java.util.HashMap;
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
 * <h1>GiftConfirmation</h1>
 * This is the screen to confirm the Gift that's being purchased for the Customer.
 * <p>
 * After completing all the steps and entering the recipient details, selecting the plan and then
 * entering the Credit Card details, the user has been given the Gift Confirmation screen, where
 * he can confirm it before Purchase. There is also option of editing the verified information
 * at this stage.
 */
public class GiftConfirmation extends AppCompatActivity {
    /**
     * Keyed by "AcctNum", "Month", "Year", "ZipCode" and "Cvv". It is filled from the launching
     * intent, replaced when the card edit screen returns, re-read by the POST, and forwarded to
     * GiftSuccess.
     */
    private HashMap<String, String> cardDetail = null;

    private ImageView moveBack, moveToHome, editGiftDetail, editCreditCard, editRecipientDetail;
    private ImageView image_email_phone;
    private TextView border, headerTitle, textViewRecipientName, textViewRecipientMessage, buttonConfirm,
            textViewGiftAmount, textViewGiftName, textViewCreditCardNumber,
            textViewExpiryDate, textViewZipCodeCard, textViewChangeTo;
    private Toolbar toolBar;
    private TextView textViewRecipientPhoneEmail;
    /**
     * strSelected picks which contact is shown. Only the exact, case-sensitive value "PHONE" shows
     * the phone; any other value shows the email. It must not be null, because equals is called on
     * it.
     */
    private String strRecipientEmail, strRecipientPhone, strSelected;
    /**
     * The card strings start as "" and are set from cardDetail. The edit-card click rebuilds a map
     * from these fields, so they must track the card on screen.
     */
    private String strCardNumber = "";
    private String strZip = "";
    private String strMonth = "";
    private String strYear = "";
    private String strCvv = "";
    /**
     * Customer values are loaded from preferences in getCustomerPreference. Each starts as ""
     * until then.
     */
    private String customerID = "";
    private String customerCode = "";
    private String customerLastName = "";
    private String customerCreationType = "";
    /**
     * comingFor is set in getValuesFromIntent and decides whether the POST carries TenderData.
     * strSalesId holds the id taken from the PUT response or from the stored preference, and the
     * POST parses it as a Long.
     */
    private String comingFor, strCustomerId, strSalesId, strRecipientName, strRecipientMessage;
    /**
     * Supplies the displayed amount and title, plus the slot number and amount used for the sale
     * item in the PUT.
     */
    private PlanModel planModel;

    /**
     * <p> Override the method to bind the activity base context with calligraphy library.</p>
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the calligraphy library apply its fonts to views inflated
        // by this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * <p> Implementation of the OnCreate Lifecycle Method of Screen.</p>
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift_confirmation);
        // A sale left open by another purchase (a declined card on another screen) is not paid
        // for this one: the first confirm here opens a new sale, which supersedes it on the server.
        DRBPreference.getInstance(GiftConfirmation.this).removeValue(PreferenceKeys.SALES_ID);
        getCustomerPreference();
        // This copy must come after getCustomerPreference, or it would hold "". The PUT passes it
        // to Integer.valueOf, so a stored id that is empty or not numeric throws
        // NumberFormatException when Confirm is tapped.
        strCustomerId = customerID;
        // Views must exist before getValuesFromIntent, because that method writes into them.
        // Swapping these two calls would fail on null views.
        initViews();
        getValuesFromIntent();
    }

    /**
     * <p> Get the customer id, code, last name and creation type from the SharedPreference.</p>
     */
    private void getCustomerPreference() {
        customerID = DRBPreference.getInstance(GiftConfirmation.this).getValue(PreferenceKeys.CUSTOMER_ID_KEY);
        customerCode = DRBPreference.getInstance(GiftConfirmation.this).getValue(PreferenceKeys.CUSTOMER_CODE_KEY);
        customerLastName = DRBPreference.getInstance(GiftConfirmation.this).getValue(PreferenceKeys.CUSTOMER_LAST_NAME);
        customerCreationType = DRBPreference.getInstance(GiftConfirmation.this).getValue(PreferenceKeys.CUSTOMER_CREATION_TYPE);
    }

    /**
     * <p> Initialize all the reference variables of this activity</P>
     * <p> Assign the toolbar and its associate navigation vew icons with their touch events</p>
     * <p> Assign all the views with their touch events if required</P>
     */
    private void initViews() {
        // Each clickable view shares the single listenersForTheScreen, which tells them apart by
        // view id. The home and back icons are looked up inside the toolbar rather than in the
        // whole layout.
        toolBar = findViewById(R.id.common_tool_bar);
        moveToHome = toolBar.findViewById(R.id.image_view_home);
        moveToHome.setOnClickListener(listenersForTheScreen);
        moveBack = toolBar.findViewById(R.id.image_view_back);
        moveBack.setOnClickListener(listenersForTheScreen);
        headerTitle = toolBar.findViewById(R.id.header_title);
        headerTitle.setText(getResources().getString(R.string.tool_bar_header_gift_confirmation));
        border = toolBar.findViewById(R.id.border);
        textViewGiftAmount = findViewById(R.id.text_view_gift_amount);
        textViewGiftName = findViewById(R.id.text_view_gift_name);
        textViewRecipientName = findViewById(R.id.text_view_recipient_name);
        textViewRecipientMessage = findViewById(R.id.text_view_message);
        textViewChangeTo = findViewById(R.id.text_change_to);
        textViewRecipientPhoneEmail = findViewById(R.id.text_view_email_phone);
        textViewCreditCardNumber = findViewById(R.id.text_view_cc_card_number);
        textViewExpiryDate = findViewById(R.id.text_view_expiry_date);
        textViewZipCodeCard = findViewById(R.id.text_view_zip_code_card);
        buttonConfirm = findViewById(R.id.button_confirm);
        buttonConfirm.setOnClickListener(listenersForTheScreen);
        editGiftDetail = findViewById(R.id.edit_gift_detail);
        editGiftDetail.setOnClickListener(listenersForTheScreen);
        editCreditCard = findViewById(R.id.edit_credit_card);
        editCreditCard.setOnClickListener(listenersForTheScreen);
        editRecipientDetail = findViewById(R.id.edit_recipient_detail);
        editRecipientDetail.setOnClickListener(listenersForTheScreen);
        image_email_phone = findViewById(R.id.image_email_phone);
    }

    /**
     * <p> Assign the bundle values to be selected from  the Customer</p>
     */
    public void getValuesFromIntent() {
        if (getIntent() != null) {
            // comingFor is set to the gift key whatever the intent holds. This is the value that
            // callSalesPostApi compares with the CLUB_PLAN_ZERO key when it decides whether to
            // attach card data.
            comingFor = IntentKeys.GIFT.getKey();
            // The launching screen must supply PLAN_DETAIL and CARD_DETAIL. Without either, the
            // following planModel or cardDetail calls throw NullPointerException.
            planModel = getIntent().getExtras().getParcelable(IntentKeys.PLAN_DETAIL.getKey());
            textViewGiftAmount.setText("$" + HelperMethods.formatPrice(planModel.getAmount()));
            textViewGiftName.setText(planModel.getTitle());
            cardDetail = (HashMap<String, String>) getIntent().getSerializableExtra(IntentKeys.CARD_DETAIL.getKey());
            strCardNumber = cardDetail.get("AcctNum");
            textViewCreditCardNumber.setText(strCardNumber);
            // The masked text replaces the raw number that was just set, so only the masked form
            // stays visible. The raw number is kept in strCardNumber for the payment request.
            textViewCreditCardNumber.setText(HelperMethods.maskNumber(strCardNumber));
            strMonth = cardDetail.get("Month");
            strYear = cardDetail.get("Year");
            // Month and year are shown exactly as stored, joined by "/", with no padding or
            // reformatting.
            textViewExpiryDate.setText(strMonth + "/" + strYear);
            strZip = cardDetail.get("ZipCode");
            strCvv = cardDetail.get("Cvv");
            textViewZipCodeCard.setText(strZip);
            strRecipientName = getIntent().getStringExtra(IntentKeys.RECIPIENT_NAME.getKey());
            strRecipientPhone = getIntent().getStringExtra(IntentKeys.RECIPIENT_PHONE.getKey());
            strRecipientEmail = getIntent().getStringExtra(IntentKeys.RECIPIENT_EMAIL.getKey());
            strRecipientMessage = getIntent().getStringExtra(IntentKeys.RECIPIENT_MESSAGE.getKey());
            strSelected = getIntent().getStringExtra(IntentKeys.RECIPIENT_SELECTED.getKey());
            // Phone mode sets the mobile label, the phone number and the phone icon. Every other
            // value sets the email label, address and icon.
            if (strSelected.equals("PHONE")) {
                textViewChangeTo.setText(getResources().getString(R.string.recipient_mobile_confirmation));
                textViewRecipientPhoneEmail.setText(strRecipientPhone);
                image_email_phone.setImageResource(R.mipmap.my_info_phone);
            } else {
                image_email_phone.setImageResource(R.mipmap.my_info_email);
                textViewChangeTo.setText(getResources().getString(R.string.recipient_email_confirmation));
                textViewRecipientPhoneEmail.setText(strRecipientEmail);
            }
            textViewRecipientName.setText(strRecipientName);
            textViewRecipientMessage.setText(strRecipientMessage);
        }
    }

    /**
     * <p>This method is responsible to consume the PUT api/sales and get the response</p>
     * <p>finally call the POST api/sales for payment processing</p>
     */
    private void callSalesPutApi() {
        // A stored sale id means an earlier PUT on this screen created the sale but its POST did
        // not complete. That sale is then paid again instead of a new one being created. The id is
        // cleared after a POST returns 200, when the gift is changed, and when the screen opens.
        String salesId = DRBPreference.getInstance(GiftConfirmation.this).getValue(PreferenceKeys.SALES_ID);
        // An absent or empty stored id starts a new sale with a PUT. Any other value skips the PUT
        // and pays the stored sale directly.
        if (salesId == null || salesId.isEmpty()) {
            // The progress bar shown here is hidden by a failure branch of either request or by
            // the POST's 200 branch. On the reuse path below, this method shows no bar.
            CustomProgressBar.showProgressBar(GiftConfirmation.this, false);
            // PUT and POST use the same URL, built from the environment string resource plus
            // "/sale". Only the method string passed to the factory differs.
            String strUrl = getResources().getString(R.string.site_watch_api_environment) + "/sale";
            // The body is {"Customer": {<customer id key>: id}, "SaleRequest": {"Items":
            // [{"SlotNumber": slot, "Quantity": 1, "Amount": amount}]}}. It always holds exactly
            // one item of quantity 1, and slot and amount are converted with Integer.valueOf.
            HashMap<String, Object> editSalesBody = new HashMap<>();
            Map<String, Object> customerMap = new HashMap<>();
            customerMap.put(PreferenceKeys.CUSTOMER_ID.getKey(), Integer.valueOf(strCustomerId));
            Map<String, Object> requestMapDrb = new HashMap<>();
            ArrayList<Map<String, Object>> planArrayMap = new ArrayList<>();
            Map<String, Object> itemsMap = new HashMap<>();
            itemsMap.put("SlotNumber", Integer.valueOf(planModel.getSlotNumber()));
            itemsMap.put("Quantity", 1);
            itemsMap.put("Amount", Integer.valueOf(planModel.getAmount()));
            planArrayMap.add(itemsMap);
            requestMapDrb.put("Items", planArrayMap);
            editSalesBody.put("Customer", customerMap);
            editSalesBody.put("SaleRequest", requestMapDrb);
            Retrofit retrofitSalesPutCall = APIFactoryDRB.getRetrofitClientDRB(GiftConfirmation.this, "PUT", strUrl, null);
            EndPointInterfaceDRB endPointInterfaceSalesPut = retrofitSalesPutCall.create(EndPointInterfaceDRB.class);
            Call<ResponseBody> callSalesPut = endPointInterfaceSalesPut.salesPut(editSalesBody);
            // enqueue returns at once and Retrofit delivers the callback later on Android's main
            // thread, so the views and preferences touched inside it are used from the UI thread.
            callSalesPut.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // A non-2xx response hides the bar and hands the response to
                    // HelperMethods.responseNotSuccessful. Any exception that call throws is only
                    // printed.
                    if (!response.isSuccessful()) {
                        CustomProgressBar.hideProgressBar();
                        try {
                            HelperMethods.responseNotSuccessful(response, GiftConfirmation.this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (response.code() == 200) {
                        try {
                            JSONObject jsonObject = new JSONObject(HelperMethods.responseYesSuccessful(response));
                            // A 200 body without "Sale" hides the bar and stops. Nothing is stored
                            // and no POST is made.
                            if (jsonObject.has("Sale")) {
                                JSONObject saleObject = jsonObject.getJSONObject("Sale");
                                strSalesId = saleObject.getString("Id");
                                // The id is stored before the POST starts. If the POST then fails
                                // or is interrupted, the next Confirm finds the id and pays the
                                // same sale.
                                DRBPreference.getInstance(GiftConfirmation.this).addValue(PreferenceKeys.SALES_ID, strSalesId);
                                callSalesPostApi();
                            } else {
                                CustomProgressBar.hideProgressBar();
                            }
                        } catch (JSONException e) {
                            Log.e("DRB", e.toString());
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // A transport failure, such as no connection or a timeout, hides the bar and
                    // shows the generic retrofit failure dialog. Any stored id is left untouched.
                    CustomProgressBar.hideProgressBar();
                    DialogConstant.showErrorMessageHTTP(GiftConfirmation.this, HTTPKeys.RETROFIT_FAILURE);
                }
            });
        } else {
            // Reusing the stored id sends only the POST for the sale created earlier.
            strSalesId = salesId;
            callSalesPostApi();
        }
    }

    /**
     * <p>This method is responsible to consume the POST api/sales and get the response</p>
     * <p>in case that response is a success, get the Sale Object and pass the Payload to the Gift Success class</p>
     */
    private void callSalesPostApi() {
        // Connectivity is checked again here, because this method is entered both after a PUT and
        // directly from the reuse path.
        if (CheckInternet.isInternetOn(GiftConfirmation.this)) {
            String strUrl = getResources().getString(R.string.site_watch_api_environment) + "/sale";
            HashMap<String, Object> editSalesBody = new HashMap<>();
            Map<String, Object> requestMapDrb = new HashMap<>();
            // The POST body is {"SaleRequest": {"Id": saleId, "TenderData": {...}}}. The sale id
            // string must be numeric for Long.valueOf.
            requestMapDrb.put("Id", Long.valueOf(strSalesId));
            // TenderData is left out only when comingFor equals the CLUB_PLAN_ZERO key. On this
            // screen comingFor is set to the gift key.
            if (!comingFor.equals(IntentKeys.CLUB_PLAN_ZERO.getKey())) {
                Map<String, Object> tenderDataMap = new HashMap<>();
                // The card fields are re-read from cardDetail so the payment uses the map most
                // recently returned by the card edit screen.
                strCardNumber = cardDetail.get("AcctNum");
                strMonth = cardDetail.get("Month");
                strYear = cardDetail.get("Year");
                strZip = cardDetail.get("ZipCode");
                strCvv = cardDetail.get("Cvv");
                tenderDataMap.put("TenderType", "Credit");
                // The account number must be digits only; spaces or dashes make Long.valueOf
                // throw. Exp joins month and year as text and then parses the result, so "07" +
                // "29" becomes "0729", which is sent as 729. Cvv goes as a string, so any leading
                // zero is kept.
                tenderDataMap.put("AcctNum", Long.valueOf(strCardNumber));
                tenderDataMap.put("Exp", Integer.valueOf(strMonth + strYear));
                tenderDataMap.put("Cvv", strCvv);
                requestMapDrb.put("TenderData", tenderDataMap);
            }
            editSalesBody.put("SaleRequest", requestMapDrb);
            Retrofit retrofitSalesPostCall = APIFactoryDRB.getRetrofitClientDRB(GiftConfirmation.this, "POST", strUrl, null);
            EndPointInterfaceDRB endPointInterfaceSalesPost = retrofitSalesPostCall.create(EndPointInterfaceDRB.class);
            Call<ResponseBody> callSalesPost = endPointInterfaceSalesPost.salesPost(editSalesBody);
            callSalesPost.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (!response.isSuccessful()) {
                        CustomProgressBar.hideProgressBar();
                        try {
                            HelperMethods.responseNotSuccessful(response, GiftConfirmation.this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (response.code() == 200) {
                        // The stored id is cleared as soon as the payment returns 200, before the
                        // body is parsed. A later Confirm therefore opens a new sale even if
                        // parsing below fails.
                        DRBPreference.getInstance(GiftConfirmation.this).removeValue(PreferenceKeys.SALES_ID);
                        try {
                            CustomProgressBar.hideProgressBar();
                            JSONObject jsonObject = new JSONObject(HelperMethods.responseYesSuccessful(response));
                            if (jsonObject.has("Sale")) {
                                JSONObject saleObject = jsonObject.getJSONObject("Sale");
                                // strSalesId now holds the id returned in the payment response.
                                strSalesId = saleObject.getString("Id");
                                String strBarCode = "";
                                // The sale is paid, so GiftSuccess is started even when
                                // "SalePrepaids" or its code is missing or the array is empty:
                                // the barcode is then left as "".
                                JSONArray saleArray = saleObject.optJSONArray("SalePrepaids");
                                if (saleArray != null && saleArray.length() > 0) {
                                    // Only the first prepaid entry's "Code" becomes the barcode;
                                    // any further entries are ignored.
                                    JSONObject jsonSaleObj = (JSONObject) saleArray.get(0);
                                    if (jsonSaleObj != null) {
                                        strBarCode = jsonSaleObj.optString("Code");
                                    }
                                }
                                // GiftSuccess receives the same plan, card and recipient extras
                                // this screen holds, plus comingFor and the barcode. This activity
                                // is not finished here, so it stays below GiftSuccess on the back
                                // stack.
                                Intent giftSuccessIntent = new Intent(GiftConfirmation.this, GiftSuccess.class);
                                giftSuccessIntent.putExtra(IntentKeys.COMING_FOR.getKey(), comingFor);
                                giftSuccessIntent.putExtra(IntentKeys.PLAN_DETAIL.getKey(), planModel);
                                giftSuccessIntent.putExtra(IntentKeys.CARD_DETAIL.getKey(), cardDetail);
                                giftSuccessIntent.putExtra(IntentKeys.RECIPIENT_NAME.getKey(), strRecipientName);
                                giftSuccessIntent.putExtra(IntentKeys.RECIPIENT_PHONE.getKey(), strRecipientPhone);
                                giftSuccessIntent.putExtra(IntentKeys.RECIPIENT_EMAIL.getKey(), strRecipientEmail);
                                giftSuccessIntent.putExtra(IntentKeys.RECIPIENT_MESSAGE.getKey(), strRecipientMessage);
                                giftSuccessIntent.putExtra(IntentKeys.RECIPIENT_SELECTED.getKey(), strSelected);
                                giftSuccessIntent.putExtra(IntentKeys.BARCODE.getKey(), strBarCode);
                                startActivity(giftSuccessIntent);
                            } else {
                                // A 200 payment without "Sale" stays on this screen, with the sale
                                // id already cleared.
                                CustomProgressBar.hideProgressBar();
                            }
                        } catch (JSONException e) {
                            Log.e("DRB", e.toString());
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    CustomProgressBar.hideProgressBar();
                    DialogConstant.showErrorMessageHTTP(GiftConfirmation.this, HTTPKeys.RETROFIT_FAILURE);
                }
            });
        } else {
            // When offline, the internet dialog is shown and no request is sent.
            DialogConstant.showInternetNotWorking(GiftConfirmation.this);
        }
    }

    /**
     * <p>This is the click listener for the Toolbar Home and Back icons, the confirm button and the edit icons</p>
     */
    View.OnClickListener listenersForTheScreen = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.image_view_back:
                    // Back closes this screen without setting a result.
                    finish();
                    break;
                case R.id.image_view_home:
                    ActivityUtils.getInstance().moveToMenuScreen(GiftConfirmation.this);
                    break;
                case R.id.button_confirm:
                    // Confirm requires connectivity before it starts the PUT-or-reuse path in
                    // callSalesPutApi.
                    if (CheckInternet.isInternetOn(GiftConfirmation.this)) {
                        callSalesPutApi();
                    } else {
                        DialogConstant.showInternetNotWorking(GiftConfirmation.this);
                    }
                    break;
                case R.id.edit_gift_detail:
                    if (CheckInternet.isInternetOn(GiftConfirmation.this)) {
                        Intent editGiftDetail = new Intent(GiftConfirmation.this, EditSelectedPlan.class);
                        editGiftDetail.putExtra(IntentKeys.COMING_FOR.getKey(), comingFor);
                        editGiftDetail.putExtra(IntentKeys.PLAN_DETAIL.getKey(), planModel);
                        // The edited plan comes back through onActivityResult, and only when the
                        // result code is RES_CODE_FOR_EDIT_PLAN.
                        startActivityForResult(editGiftDetail, Constants.REQ_CODE_FOR_EDIT_PLAN);
                    } else {
                        DialogConstant.showInternetNotWorking(GiftConfirmation.this);
                    }
                    break;
                case R.id.edit_credit_card:
                    if (CheckInternet.isInternetOn(GiftConfirmation.this)) {
                        Intent editCreditCardDetail = new Intent(GiftConfirmation.this, EditEnteredCardDetails.class);
                        // This local map shadows the cardDetail field and is built from the string
                        // fields, so the edit screen gets the values currently shown. The field
                        // itself is replaced only when an edited card comes back.
                        HashMap<String, String> cardDetail = new HashMap<>();
                        cardDetail.put("AcctNum", strCardNumber);
                        cardDetail.put("Month", strMonth);
                        cardDetail.put("Year", strYear);
                        cardDetail.put("Cvv", strCvv);
                        cardDetail.put("ZipCode", strZip);
                        editCreditCardDetail.putExtra(IntentKeys.CARD_DETAIL.getKey(), cardDetail);
                        startActivityForResult(editCreditCardDetail, Constants.REQ_CODE_FOR_EDIT_CARD);
                    } else {
                        DialogConstant.showInternetNotWorking(GiftConfirmation.this);
                    }
                    break;
                case R.id.edit_personal_detail:
                    if (CheckInternet.isInternetOn(GiftConfirmation.this)) {
                        // Opens the personal info screen with no extras and no result expected.
                        Intent recipientDetail = new Intent(GiftConfirmation.this, MyInfoUpdateActivity.class);
                        startActivity(recipientDetail);
                    } else {
                        DialogConstant.showInternetNotWorking(GiftConfirmation.this);
                    }
                    break;
                case R.id.edit_recipient_detail:
                    // Unlike the other edit actions, this one has no connectivity check. It passes
                    // the EDIT_RECIPIENT_DETAIL key as COMING_FOR instead of this screen's
                    // comingFor, along with the current recipient values.
                    Intent recipientDetail = new Intent(GiftConfirmation.this, RecipientDetail.class);
                    recipientDetail.putExtra(IntentKeys.COMING_FOR.getKey(),  IntentKeys.EDIT_RECIPIENT_DETAIL.getKey());
                    recipientDetail.putExtra(IntentKeys.RECIPIENT_NAME.getKey(), strRecipientName);
                    recipientDetail.putExtra(IntentKeys.RECIPIENT_EMAIL.getKey(), strRecipientEmail);
                    recipientDetail.putExtra(IntentKeys.RECIPIENT_PHONE.getKey(), strRecipientPhone);
                    recipientDetail.putExtra(IntentKeys.RECIPIENT_MESSAGE.getKey(), strRecipientMessage);
                    recipientDetail.putExtra(IntentKeys.RECIPIENT_SELECTED.getKey(), strSelected);
                    startActivityForResult(recipientDetail, Constants.REQ_CODE_FOR_EDIT_RECIPIENT);
                    break;
            }
        }
    };

    /**
     * <p> On activityResult for each intent instance</p>
     * <p> Refresh the card, plan or recipient details shown on the screen with the edited values</p>
     * @param requestCode the code the edit screen was started with
     * @param resultCode the code returned by the edit screen
     * @param data the edited values
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each branch needs both the request code and the matching result code. A cancelled edit,
        // or any other result code, leaves the screen unchanged.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.REQ_CODE_FOR_EDIT_CARD && resultCode == Constants.RES_CODE_FOR_EDIT_CARD) {
            // data is used without a null check, so the card edit screen must return an Intent
            // with this result code. A null card map is ignored.
            if (data.getSerializableExtra(IntentKeys.CARD_DETAIL.getKey()) != null) {
                // The keyboard is closed, and then the card fields and the masked number, expiry
                // and zip are refreshed from the returned map.
                HelperMethods.closeKeyBoard(GiftConfirmation.this);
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
        } else if (requestCode == Constants.REQ_CODE_FOR_EDIT_PLAN && resultCode == Constants.RES_CODE_FOR_EDIT_PLAN) {
            // The returned plan replaces the one used for the PUT item, so later sales use the
            // edited slot and amount. A sale already opened for the earlier gift is not paid for
            // this one: the next Confirm opens a new sale.
            planModel = data.getExtras().getParcelable(IntentKeys.PLAN_DETAIL.getKey());
            DRBPreference.getInstance(GiftConfirmation.this).removeValue(PreferenceKeys.SALES_ID);
            textViewGiftAmount.setText("$" + HelperMethods.formatPrice(planModel.getAmount()));
            textViewGiftName.setText(planModel.getTitle());
        } else if (requestCode == Constants.REQ_CODE_FOR_EDIT_RECIPIENT && resultCode == Constants.RES_CODE_FOR_EDIT_RECIPIENT) {
            // The recipient values replace the fields read in getValuesFromIntent. They are
            // forwarded unchanged to GiftSuccess after payment.
            strRecipientName = data.getStringExtra(IntentKeys.RECIPIENT_NAME.getKey());
            strRecipientEmail = data.getStringExtra(IntentKeys.RECIPIENT_EMAIL.getKey());
            strRecipientPhone = data.getStringExtra(IntentKeys.RECIPIENT_PHONE.getKey());
            strRecipientMessage = data.getStringExtra(IntentKeys.RECIPIENT_MESSAGE.getKey());
            strSelected = data.getStringExtra(IntentKeys.RECIPIENT_SELECTED.getKey());
            // This uses the same phone-or-email rule as getValuesFromIntent, so a null returned
            // selection throws here too.
            if (strSelected.equals("PHONE")) {
                textViewChangeTo.setText(getResources().getString(R.string.recipient_mobile_confirmation));
                textViewRecipientPhoneEmail.setText(strRecipientPhone);
                image_email_phone.setImageResource(R.mipmap.my_info_phone);
            } else {
                textViewChangeTo.setText(getResources().getString(R.string.recipient_email_confirmation));
                textViewRecipientPhoneEmail.setText(strRecipientEmail);
                image_email_phone.setImageResource(R.mipmap.my_info_email);
            }
            textViewRecipientName.setText(strRecipientName);
            textViewRecipientMessage.setText(strRecipientMessage);
        }
    }
}
