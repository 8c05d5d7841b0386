/*
 * Finishes a vacuum-time purchase in two chained server calls that share one sale id. Confirm
 * first looks for a SALES_ID in DRBPreference. With none, the PUT builds the sale from the
 * customer id and the package's slot and amount, stores the returned id, and hands over to the
 * POST, which pays that id with the card fields copied by showCard. SALES_ID is cleared on create,
 * on a plan change and on a paid sale, so it only carries over a sale opened here whose payment
 * did not complete. After payment the prepaid code goes into the VACUUM dataset before the success
 * screen opens.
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

import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.zensarel.R;
import com.zensarel.cognito.CognitoSyncClientManager;
import com.zensarel.cognito.DataSynchronization;
import com.zensarel.data.PlanModel;
import com.zensarel.data.constant.Constants;
import com.zensarel.data.preference.DRBDataSet;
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
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Confirmation of a vacuum-time purchase, the vacuum twin of FundsConfirmation. It shows the chosen
 * vacuum plan and card, lets both be edited, and on confirm opens the sale (PUT /sale) and pays it
 * (POST /sale). The new prepaid code is kept as a VACUUM dataset record and shown on VacuumSuccess.
 */
public class VacuumTimeConfirmation extends AppCompatActivity implements DataSynchronization.RefreshPage {

    private Toolbar toolBar;
    private ImageView moveToHome, moveBack, editVacuumPlan, editCreditCard;
    private TextView headerTitle, vacuumPlanName, vacuumPlanAmount, textViewCCCardNumber, textViewExpiryDate,
            textViewZipCodeCard, buttonConfirm;

    /**
     * The COMING_FOR extra; passed on unchanged to UpdateVacuumTime and written as the record's
     * plan_type.
     */
    private String comingFor;
    /**
     * The package being bought; replaced by showPlan when UpdateVacuumTime returns a new one.
     */
    private PlanModel planModel;
    /**
     * The card map as received, sent back to EditEnteredCardDetails on edit; the str fields below
     * hold its values and are re-read on every showCard.
     */
    private HashMap<String, String> cardDetail;
    private String strCardNumber = "", strMonth = "", strYear = "", strZip = "", strCvv = "";
    /**
     * Id of the sale the POST pays, taken from SALES_ID or from the PUT reply; it is also the key
     * of the dataset record.
     */
    private String strSalesId;
    /**
     * Read once in onCreate; customerID must hold digits because the PUT parses it with
     * Integer.valueOf.
     */
    private String customerID = "", customerCode = "", customerLastName = "";

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vacuum_time_confirmation);
        // A sale left open by another purchase (a declined card on another screen) is not paid
        // for this one: the first confirm here opens a new sale, which supersedes it on the server.
        DRBPreference.getInstance(this).removeValue(PreferenceKeys.SALES_ID);
        // The order matters: the customer values and the views must exist before
        // getValuesFromIntent, whose showPlan and showCard write into the views.
        getCustomerPreference();
        initViews();
        getValuesFromIntent();
    }

    private void getCustomerPreference() {
        customerID = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_ID_KEY);
        customerCode = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_CODE_KEY);
        customerLastName = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_LAST_NAME);
    }

    private void initViews() {
        toolBar = (Toolbar) findViewById(R.id.common_tool_bar);
        moveToHome = (ImageView) toolBar.findViewById(R.id.image_view_home);
        moveToHome.setOnClickListener(listenersForTheScreen);
        moveBack = (ImageView) toolBar.findViewById(R.id.image_view_back);
        moveBack.setOnClickListener(listenersForTheScreen);
        headerTitle = (TextView) toolBar.findViewById(R.id.header_title);
        headerTitle.setText(getResources().getString(R.string.tool_bar_header_vacuum_confirmation));

        vacuumPlanName = (TextView) findViewById(R.id.vacuum_plan_name);
        vacuumPlanAmount = (TextView) findViewById(R.id.vacuum_plan_amount);
        textViewCCCardNumber = (TextView) findViewById(R.id.text_view_cc_card_number);
        textViewExpiryDate = (TextView) findViewById(R.id.text_view_expiry_date);
        textViewZipCodeCard = (TextView) findViewById(R.id.text_view_zip_code_card);

        editVacuumPlan = (ImageView) findViewById(R.id.edit_selected_plan);
        editVacuumPlan.setOnClickListener(listenersForTheScreen);
        editCreditCard = (ImageView) findViewById(R.id.edit_credit_card);
        editCreditCard.setOnClickListener(listenersForTheScreen);

        buttonConfirm = (TextView) findViewById(R.id.button_confirm);
        buttonConfirm.setOnClickListener(listenersForTheScreen);
    }

    private void getValuesFromIntent() {
        comingFor = getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey());
        // getExtras() is used without a null check, so the launching intent must carry the
        // PLAN_DETAIL and CARD_DETAIL extras.
        showPlan(getIntent().getExtras().getParcelable(IntentKeys.PLAN_DETAIL.getKey()));
        // Unchecked cast: the extra must be a HashMap<String, String> with the keys read in
        // showCard.
        showCard((HashMap<String, String>) getIntent().getSerializableExtra(IntentKeys.CARD_DETAIL.getKey()));
    }

    private void showPlan(PlanModel plan) {
        planModel = plan;
        vacuumPlanName.setText(planModel.getTitle());
        vacuumPlanAmount.setText("$" + HelperMethods.formatPrice(planModel.getAmount()));
    }

    /**
     * Keeps the card map for the POST and shows the masked number, expiry and zip.
     */
    private void showCard(HashMap<String, String> card) {
        cardDetail = card;
        // A missing key yields null; the POST later turns AcctNum, Month and Year into numbers, so
        // these must be digit strings.
        strCardNumber = cardDetail.get("AcctNum");
        strMonth = cardDetail.get("Month");
        strYear = cardDetail.get("Year");
        strZip = cardDetail.get("ZipCode");
        strCvv = cardDetail.get("Cvv");
        textViewCCCardNumber.setText(HelperMethods.maskNumber(strCardNumber));
        // For example, Month "12" and Year "25" are shown as 12/25.
        textViewExpiryDate.setText(strMonth + "/" + strYear);
        textViewZipCodeCard.setText(strZip);
    }

    /**
     * One listener serves every clickable view and chooses the action by view id.
     */
    View.OnClickListener listenersForTheScreen = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.button_confirm:
                    // Only the confirm is gated on connectivity; editing and navigation work
                    // offline.
                    if (CheckInternet.isInternetOn(VacuumTimeConfirmation.this)) {
                        callSalesPutApi();
                    } else {
                        DialogConstant.showInternetNotWorking(VacuumTimeConfirmation.this);
                    }
                    break;
                case R.id.edit_credit_card:
                    Intent editCard = new Intent(VacuumTimeConfirmation.this, EditEnteredCardDetails.class);
                    editCard.putExtra(IntentKeys.CARD_DETAIL.getKey(), cardDetail);
                    // The edited card comes back through onActivityResult under
                    // REQ_CODE_FOR_EDIT_CARD.
                    startActivityForResult(editCard, Constants.REQ_CODE_FOR_EDIT_CARD);
                    break;
                case R.id.edit_selected_plan:
                    Intent editPlan = new Intent(VacuumTimeConfirmation.this, UpdateVacuumTime.class);
                    editPlan.putExtra(IntentKeys.COMING_FOR.getKey(), comingFor);
                    editPlan.putExtra(IntentKeys.PLAN_DETAIL.getKey(), planModel);
                    // The new package comes back through onActivityResult under
                    // REQ_CODE_FOR_EDIT_PLAN.
                    startActivityForResult(editPlan, Constants.REQ_CODE_FOR_EDIT_PLAN);
                    break;
                case R.id.image_view_back:
                    finish();
                    break;
                case R.id.image_view_home:
                    ActivityUtils.getInstance().moveToMenuScreen(VacuumTimeConfirmation.this);
                    break;
            }
        }
    };

    /**
     * Opens the sale. A SALES_ID left by an earlier PUT on this screen whose POST did not finish is
     * paid instead of opening a new sale.
     */
    private void callSalesPutApi() {
        // The bar stays up through both calls: the PUT's success path leaves it for the POST, and
        // every other exit of either call hides it.
        CustomProgressBar.showProgressBar(this, false);
        String salesId = DRBPreference.getInstance(this).getValue(PreferenceKeys.SALES_ID);
        // A null or empty value means no sale is open, so a new one is requested.
        if (salesId != null && !salesId.isEmpty()) {
            strSalesId = salesId;
            callSalesPostApi();
            return;
        }

        HashMap<String, Object> customer = new HashMap<>();
        // The body takes the shape {"Customer": {customer id key: id}, "SaleRequest": {"Items":
        // [item]}}. A package with slot "3" and amount "10.00" gives the single item {SlotNumber:
        // 3, Quantity: 1, Amount: 10.0}. A non-numeric slot, amount or customer id throws
        // NumberFormatException here.
        customer.put(PreferenceKeys.CUSTOMER_ID.getKey(), Integer.valueOf(customerID));
        HashMap<String, Object> item = new HashMap<>();
        item.put("SlotNumber", Integer.valueOf(planModel.getSlotNumber()));
        item.put("Quantity", 1);
        item.put("Amount", Double.valueOf(planModel.getAmount()));
        ArrayList<HashMap<String, Object>> items = new ArrayList<>();
        items.add(item);
        HashMap<String, Object> saleRequest = new HashMap<>();
        saleRequest.put("Items", items);
        HashMap<String, Object> body = new HashMap<>();
        body.put("Customer", customer);
        body.put("SaleRequest", saleRequest);

        // Both calls go to the same /sale URL; only the method tells opening (PUT) from paying
        // (POST).
        String url = getResources().getString(R.string.site_watch_api_environment) + "/sale";
        Call<ResponseBody> call = APIFactoryDRB.getRetrofitClientDRB(this, "PUT", url, null)
                .create(EndPointInterfaceDRB.class).salesPut(body);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Error replies are passed to HelperMethods.responseNotSuccessful; an exception it
                // throws is only printed.
                if (!response.isSuccessful()) {
                    CustomProgressBar.hideProgressBar();
                    try {
                        HelperMethods.responseNotSuccessful(response, VacuumTimeConfirmation.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (response.code() == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(HelperMethods.responseYesSuccessful(response));
                        if (jsonObject.has("Sale")) {
                            strSalesId = jsonObject.getJSONObject("Sale").getString("Id");
                            // Saved before paying, so a failed POST is retried on this same sale.
                            DRBPreference.getInstance(VacuumTimeConfirmation.this).addValue(PreferenceKeys.SALES_ID, strSalesId);
                            callSalesPostApi();
                        } else {
                            // A 200 without a Sale object ends the flow with nothing stored and no
                            // payment.
                            CustomProgressBar.hideProgressBar();
                        }
                    } catch (Exception e) {
                        // A parse error also ends the flow; the user sees nothing beyond the
                        // hidden bar.
                        CustomProgressBar.hideProgressBar();
                        Log.e("DRB", e.toString());
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(VacuumTimeConfirmation.this, HTTPKeys.RETROFIT_FAILURE);
            }
        });
    }

    /**
     * Pays the open sale with the card. On success the sale's first prepaid code is the vacuum code.
     */
    private void callSalesPostApi() {
        // The body takes the shape {"SaleRequest": {"Id": sale id, "TenderData": {"TenderType":
        // "Credit", "AcctNum", "Exp", "Cvv"}}}. The card number and sale id are sent as numbers
        // and the Cvv as text.
        HashMap<String, Object> tenderData = new HashMap<>();
        tenderData.put("TenderType", "Credit");
        tenderData.put("AcctNum", Long.valueOf(strCardNumber));
        // Month and year are joined before parsing, so "12" and "25" become the integer 1225.
        tenderData.put("Exp", Integer.valueOf(strMonth + strYear));
        tenderData.put("Cvv", strCvv);
        HashMap<String, Object> saleRequest = new HashMap<>();
        saleRequest.put("Id", Long.valueOf(strSalesId));
        saleRequest.put("TenderData", tenderData);
        HashMap<String, Object> body = new HashMap<>();
        body.put("SaleRequest", saleRequest);

        String url = getResources().getString(R.string.site_watch_api_environment) + "/sale";
        Call<ResponseBody> call = APIFactoryDRB.getRetrofitClientDRB(this, "POST", url, null)
                .create(EndPointInterfaceDRB.class).salesPost(body);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The POST ends the chain, so the bar is hidden for every reply.
                CustomProgressBar.hideProgressBar();
                if (!response.isSuccessful()) {
                    try {
                        HelperMethods.responseNotSuccessful(response, VacuumTimeConfirmation.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (response.code() == 200) {
                    // Cleared as soon as the payment is accepted, before the body is parsed, so a
                    // parse error below cannot lead the next confirm to pay this sale again.
                    DRBPreference.getInstance(VacuumTimeConfirmation.this).removeValue(PreferenceKeys.SALES_ID);
                    try {
                        JSONArray prepaids = new JSONObject(HelperMethods.responseYesSuccessful(response))
                                .getJSONObject("Sale").getJSONArray("SalePrepaids");
                        // Only the first prepaid code is used. An empty SalePrepaids array throws
                        // JSONException, which is caught below and leaves the user on this screen
                        // with the sale already paid.
                        String vacuumCode = prepaids.getJSONObject(0).getString("Code");
                        // The record is written before the success screen starts, so a failure in
                        // saveVacuumRecord also keeps VacuumSuccess from opening.
                        saveVacuumRecord(vacuumCode);

                        Intent intent = new Intent(VacuumTimeConfirmation.this, VacuumSuccess.class);
                        intent.putExtra(IntentKeys.PLAN_DETAIL.getKey(), planModel);
                        intent.putExtra(IntentKeys.SELECTED.getKey(), vacuumCode);
                        // This activity is not finished, so it stays below VacuumSuccess in the
                        // back stack.
                        startActivity(intent);
                    } catch (Exception e) {
                        Log.e("DRB", e.toString());
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                CustomProgressBar.hideProgressBar();
                // A failed POST leaves SALES_ID set, so the next confirm pays the same sale
                // instead of opening another.
                DialogConstant.showErrorMessageHTTP(VacuumTimeConfirmation.this, HTTPKeys.RETROFIT_FAILURE);
            }
        });
    }

    /**
     * Adds the vacuum code to the VACUUM dataset as a sale record keyed by the sale id, which is
     * where VacuumTimeActivity lists the customer's vacuum codes, and syncs it.
     */
    private void saveVacuumRecord(String vacuumCode) throws Exception {
        // Fields that do not apply to vacuum time, plan_exp and wash_credit, are stored as empty
        // strings; sale_price and slot_number keep the string form PlanModel holds.
        JSONObject record = new JSONObject();
        record.put("plan_name", planModel.getTitle());
        record.put("plan_description", planModel.getDescription());
        record.put("plan_exp", "");
        record.put("wash_credit", "");
        record.put("sales_id", strSalesId);
        record.put("prepaid_code", vacuumCode);
        record.put("customer_id", customerID);
        record.put("customer_code", customerCode);
        record.put("customer_last_name", customerLastName);
        record.put("plan_type", comingFor);
        record.put("sale_type", Constants.DB_SALE_TYPE_VACUUM);
        record.put("sale_price", planModel.getAmount());
        record.put("plan_status", Constants.PLAN_STATUS_ACTIVE);
        record.put("slot_number", planModel.getSlotNumber());

        // Because the record is keyed by sale id, writing the same sale again replaces its record
        // rather than adding a second one.
        Dataset dataset = CognitoSyncClientManager.getInstance().openOrCreateDataset(DRBDataSet.VACUUM.getKey());
        dataset.put(strSalesId, record.toString());
        // This screen implements DataSynchronization.RefreshPage and is passed in, so the sync
        // result arrives in the two callbacks below.
        new DataSynchronization(this, dataset);
    }

    /**
     * Left empty: the synced records are not used on this screen.
     */
    @Override
    public void getDataSetAndRecord(Dataset dataset, List<Record> records) {

    }

    /**
     * Left empty, so a sync failure is not shown to the user.
     */
    @Override
    public void failure(DataStorageException e) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The card is replaced only when the edit screen returns its result code with a card map.
        // SALES_ID is kept, so an open sale is then paid with the new card.
        if (requestCode == Constants.REQ_CODE_FOR_EDIT_CARD && resultCode == Constants.RES_CODE_FOR_EDIT_CARD
                && data.getSerializableExtra(IntentKeys.CARD_DETAIL.getKey()) != null) {
            HelperMethods.closeKeyBoard(this);
            showCard((HashMap<String, String>) data.getSerializableExtra(IntentKeys.CARD_DETAIL.getKey()));
        } else if (requestCode == Constants.REQ_CODE_FOR_EDIT_PLAN && resultCode == Constants.RES_CODE_FOR_EDIT_PLAN) {
            // A sale opened for the old package is not paid for the new one: the next confirm opens a new sale.
            DRBPreference.getInstance(this).removeValue(PreferenceKeys.SALES_ID);
            // Read without null checks: the RES_CODE_FOR_EDIT_PLAN result must carry the
            // PLAN_DETAIL extra.
            showPlan(data.getExtras().getParcelable(IntentKeys.PLAN_DETAIL.getKey()));
        }
    }
}
