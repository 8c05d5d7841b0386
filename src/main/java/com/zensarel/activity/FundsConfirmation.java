/*
 * Shows a wallet top-up before payment and, on confirm, buys it through two server calls. Start-up
 * reads the customer fields and the local wallet dataset, starts a sync, and only after the sync
 * callback finds the views and fills them from the intent's plan and card. Confirm sends a PUT
 * that opens a sale, stores the sale id and wallet figures in preferences, then a POST that pays
 * it by card. A 200 from the POST clears those preferences, replaces the wallet dataset with one
 * record for this sale and opens the success screen; two known server refusals instead cancel the
 * sale by DELETE.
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
import com.amazonaws.mobileconnectors.cognito.SyncConflict;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.zensarel.R;
import com.zensarel.cognito.CognitoSyncClientManager;
import com.zensarel.cognito.DataSynchronization;
import com.zensarel.data.JsonToSalesBean;
import com.zensarel.data.PlanModel;
import com.zensarel.data.constant.Constants;
import com.zensarel.data.database.SalesBean;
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

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Acts as the RefreshPage of DataSynchronization, so sync results return through
 * getDataSetAndRecord and failure. The fields below hold the state shared by the start-up sync,
 * the two-step purchase and the results of the two edit screens.
 */
public class FundsConfirmation extends AppCompatActivity implements DataSynchronization.RefreshPage {
    private Toolbar toolBar;

    private ImageView moveToHome;

    private ImageView moveBack;

    /**
     * These views stay null until initViews runs after the first sync callback, so everything that
     * writes to them, including onActivityResult, depends on that callback having come back first.
     */
    private TextView textFundsValue;

    private TextView textViewCCCardNumber;

    private TextView textViewExpiryDate;

    private TextView textViewZipCodeCard;

    private ImageView editCreditCard;

    private ImageView editFundAmount;

    private TextView buttonConfirm;



    /**
     * Assigned only in getValuesFromIntent, to the ADD_FUNDS key; it picks the tender type in POST
     * and DELETE, is handed to the plan editor and is saved as plan_type in the wallet record.
     */
    private String comingFor;

    /**
     * Plan from the intent, later replaced by the plan editor's result; its slot number and amount
     * make up the single PUT item.
     */
    private PlanModel planModel;

    /**
     * Card fields keyed AcctNum, Month, Year, ZipCode and Cvv, from the intent or the card
     * editor's result; POST and DELETE read them again from this map rather than from the str
     * fields.
     */
    private HashMap<String,String> cardDetail;
    private String strCardNumber = "", strMonth = "", strYear = "", strZip = "", strCvv = "";
    /**
     * Sale id as text, from the PUT response or from preferences; POST and DELETE parse it with
     * Long.valueOf, so it must be a decimal number by then.
     */
    private String strSalesId;




    //data aws local
    private String customerID = "";
    /**
     * Customer code and last name are copied into the wallet record written after payment;
     * customerID must also parse as an integer for the PUT.
     */
    private String customerCode = "";
    private String customerLastName = "";



    //wallet aws details
    private String walletCodeIntent,walletCurrBalIntent,walletPrevBalIntent,walletFundAddedIntent,walletAmountChanged;
    /**
     * AmountChanged minus PackageAmount from the PUT; stays 0 when never computed and keeps its
     * previous value when parsing fails.
     */
    private double walletBonusAdded;

    /**
     * Cognito dataset for the wallet key, opened at start-up and handed to the first
     * DataSynchronization.
     */
    private Dataset dataSetForFunds;
    /**
     * Wallet records as sales beans; only the first entry is read, for its prepaid code.
     */
    private List<SalesBean> salesListForFunds;
    /**
     * Prepaid code sent in the PUT item: empty when no wallet record exists, the first record's
     * code after sync, then the code the PUT returns, which is later saved as prepaid_code.
     */
    private String codeAfterPutSales = "";




    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply its font settings to the
        // views this screen inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_funds_confirmation);
        // A sale left open by another purchase (a declined card on another screen) is not paid
        // for this one: the first confirm here opens a new sale, which supersedes it on the server.
        DRBPreference.getInstance(this).removeValue(PreferenceKeys.SALES_ID);


        // Customer fields must be loaded before confirm builds the PUT, which parses customerID as
        // an integer.
        getCustomerPreference();


        // Views are not set up here: initViews runs only once the wallet sync reports back, so the
        // screen sits behind the progress bar until then.
        getWalletBalanceFromLocalDB();

    }


    /**
     * get customer information from preferences
     */
    private void getCustomerPreference() {
        // Values are read once into fields; a change to these preferences while the screen is open
        // is not seen.
        customerID = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_ID_KEY);
        customerCode = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_CODE_KEY);
        customerLastName = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_LAST_NAME);
    }


    /**
     * Extract data from bundle
     */
    public void getValuesFromIntent() {
        // Called from initViews after the views exist. Extras are taken as present: a missing plan
        // or card map makes the dereferences below throw.
        if (getIntent() != null) {

            // Whatever the caller sent, the mode is fixed here to adding funds.
            this.comingFor  = IntentKeys.ADD_FUNDS.getKey();

            planModel = getIntent().getExtras().getParcelable(IntentKeys.PLAN_DETAIL.getKey());
            textFundsValue.setText("$" + HelperMethods.formatPrice(planModel.getAmount()));

            cardDetail = (HashMap<String,String>)getIntent().getSerializableExtra(IntentKeys.CARD_DETAIL.getKey());
            strCardNumber = cardDetail.get("AcctNum");
            textViewCCCardNumber.setText(strCardNumber);
            // The field keeps the full number for the POST; only the view shows the masked form.
            textViewCCCardNumber.setText(HelperMethods.maskNumber(strCardNumber));
            strMonth = cardDetail.get("Month");
            strYear = cardDetail.get("Year");
            // Expiry is shown as month/year exactly as the strings arrive, with no padding.
            textViewExpiryDate.setText(strMonth + "/" + strYear);

            strZip =cardDetail.get("ZipCode");
            strCvv = cardDetail.get("Cvv");
            textViewZipCodeCard.setText(strZip);
        }
    }





    //AWS

    /**
     * Load wallet records from the local dataset and start a sync with AWS
     */
    private void getWalletBalanceFromLocalDB() {

        try{
            // The progress bar shown here is hidden by whichever sync callback runs.
            CustomProgressBar.showProgressBar(this, false);
            salesListForFunds = new ArrayList<SalesBean>();
            dataSetForFunds = CognitoSyncClientManager.getInstance().openOrCreateDataset(DRBDataSet.WALLET.getKey());
            // getAllRecords reads the device's copy, so this list is filled before any network
            // work.
            List<Record> records = dataSetForFunds.getAllRecords();
            for(int i = 0 ; i < records.size() ; i++){
                Record record = records.get(i);
                // Records flagged deleted are skipped, so their values are never parsed as JSON.
                if (!record.isDeleted()) {
                    JSONObject jsonObject = new JSONObject(record.getValue());
                    JsonToSalesBean jsonToSalesBean = new JsonToSalesBean(jsonObject);
                    salesListForFunds.add(jsonToSalesBean.convertJsonToSalesBean());
                }
            }

            // This activity is passed as the RefreshPage whose getDataSetAndRecord or failure
            // continues start-up; the new instance itself is not kept.
            new DataSynchronization(this, dataSetForFunds);


        } catch(Exception e){
            // Any error, such as a record value that is not valid JSON, is only logged.
            Log.e("DRB", e.toString());
        }
    }


    @Override
    public void getDataSetAndRecord(Dataset dataset, final List<Record> records) {
        // Both branches touch views, so the work is posted to the UI thread. An empty update list
        // keeps the list read from the device; a non-empty one replaces it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CustomProgressBar.hideProgressBar();
                if (records.size() > 0) {
                    loadUpdatedRecordsFromAWS(records);
                } else {
                    showTheUIAfterSycFinished();
                }
            }
        });
    }

    @Override
    public void failure(DataStorageException dse) {
        // The wallet records already read from the device are used as they are.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CustomProgressBar.hideProgressBar();
                // Start-up still reaches initViews, so the screen is usable without a completed
                // sync.
                showTheUIAfterSycFinished();
            }
        });
    }

    /**
     * Rebuilds the list only from the records the sync returned, dropping those read from the
     * device; deleted ones are skipped as at start-up.
     */
    private void loadUpdatedRecordsFromAWS(List<Record> records) {
        try {

            salesListForFunds = new ArrayList<SalesBean>();
            for(int i = 0 ; i < records.size() ; i++) {
                Record record = records.get(i);
                if (!record.isDeleted()) {
                    JSONObject jsonObject = new JSONObject(record.getValue());
                    JsonToSalesBean jsonToSalesBean = new JsonToSalesBean(jsonObject);
                    salesListForFunds.add(jsonToSalesBean.convertJsonToSalesBean());
                }
            }


            showTheUIAfterSycFinished();

        } catch(Exception e){
            Log.e("DRB", e.toString());
        }
    }


    public void showTheUIAfterSycFinished() {


        // Only the first bean's prepaid code is used, in list order; with no beans the code keeps
        // its earlier value, empty at start-up.
        if(salesListForFunds.size()>0){
            codeAfterPutSales = salesListForFunds.get(0).getPrepaid_code();

        }

        // Views are found and filled only now, after the prepaid code is settled.
        initViews();
    }



    /**
     * Initialize different views on Screen
     */
    private void initViews() {
        // Home and back icons live inside the shared toolbar, so they are looked up through it.
        toolBar = (Toolbar)findViewById(R.id.common_tool_bar);

        moveToHome = (ImageView)toolBar.findViewById(R.id.image_view_home);
        moveToHome.setOnClickListener(listenersForTheScreen);

        moveBack = (ImageView)toolBar.findViewById(R.id.image_view_back);
        moveBack.setOnClickListener(listenersForTheScreen);

        textFundsValue = (TextView)findViewById(R.id.text_funds_value);
        textViewCCCardNumber = (TextView)findViewById(R.id.text_view_cc_card_number);
        textViewExpiryDate = (TextView)findViewById(R.id.text_view_expiry_date);
        textViewZipCodeCard = (TextView)findViewById(R.id.text_view_zip_code_card);

        editCreditCard = (ImageView)findViewById(R.id.edit_credit_card);
        editCreditCard.setOnClickListener(listenersForTheScreen);

        editFundAmount = (ImageView)findViewById(R.id.edit_fund_amount);
        editFundAmount.setOnClickListener(listenersForTheScreen);

        buttonConfirm = (TextView)findViewById(R.id.button_confirm);
        // Every clickable view shares one listener that switches on the view id.
        buttonConfirm.setOnClickListener(listenersForTheScreen);

        // Must come after the lookups above, since it writes into these views.
        getValuesFromIntent();

    }



    /**
     * Call respective functions on screens events
     */
    View.OnClickListener listenersForTheScreen = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.button_confirm:
                    // Starts the PUT and POST chain after a network check.
                    callAPI();
                    break;

                case R.id.edit_credit_card:
                    Intent intent_edit_credit_card  = new Intent(FundsConfirmation.this, EditEnteredCardDetails.class);
                    // A fresh map is built from the str fields, which hold the card from the
                    // intent or the last edit result.
                    HashMap<String,String> currentCardDetail = new HashMap<>();
                    currentCardDetail.put("AcctNum",strCardNumber);
                    currentCardDetail.put("Month",strMonth);
                    currentCardDetail.put("Year",strYear);
                    currentCardDetail.put("Cvv",strCvv);
                    currentCardDetail.put("ZipCode",strZip);
                    intent_edit_credit_card.putExtra(IntentKeys.CARD_DETAIL.getKey(), currentCardDetail);
                    // The edited card comes back in onActivityResult under this same request code.
                    startActivityForResult(intent_edit_credit_card,Constants.REQ_CODE_FOR_EDIT_CARD);
                    break;

                case R.id.edit_fund_amount:
                    Intent intent_edit_fund_amt  = new Intent(FundsConfirmation.this , UpdateFunds.class);
                    // The editor gets the mode and current plan and returns a new plan to
                    // onActivityResult.
                    intent_edit_fund_amt.putExtra(IntentKeys.COMING_FOR.getKey(),comingFor);
                    intent_edit_fund_amt.putExtra(IntentKeys.PLAN_DETAIL.getKey(),planModel);
                    startActivityForResult(intent_edit_fund_amt, Constants.REQ_CODE_FOR_EDIT_PLAN);
                    break;

                case R.id.image_view_back:
                    // Back closes only this screen; stored sale info in preferences is left as it
                    // is.
                    finish();
                    break;

                case R.id.image_view_home:
                    ActivityUtils.getInstance().moveToMenuScreen(FundsConfirmation.this);
                    break;

                default:
                    break;
            }



        }
    };




    //API Call
    private void callAPI() {

        // With no connection nothing is sent and no sale state changes.
        if(CheckInternet.isInternetOn(this)){
            callSalesPutApi();
        }else{
            DialogConstant.showInternetNotWorking(this);
        }

    }


    /**
     * Opens a sale for the plan, then chains to callSalesPostApi. The PUT body carries no card
     * data; the card goes only in the POST's TenderData.
     */
    private void callSalesPutApi() {

        // A stored sales id means an earlier PUT on this screen succeeded but its POST never
        // finished with 200.
        // That sale and its wallet values are reused rather than a second sale being created.
        if (hasCurrentSalesInfo()) {
            // Restores the id, prepaid code and wallet figures so the POST and the success screen
            // get the same values as when the sale was opened.
            loadCurrentSalesInfo();
            callSalesPostApi();
            return;
        }

        // This progress bar stays up through the POST below, whose callbacks hide it.
        CustomProgressBar.showProgressBar(this, false);

        // PUT, POST and DELETE all go to the same sale path; only the HTTP method passed to the
        // client factory differs.
        String extURL = getResources().getString(R.string.site_watch_api_environment)+"/sale";

        HashMap<String, Object> mparams = new HashMap<>();
        HashMap<String, Object> custParams = new HashMap<>();

        // customerID is parsed as a decimal integer; an empty or non-numeric value throws here,
        // before any request.
        custParams.put(PreferenceKeys.CUSTOMER_ID.getKey(),Integer.valueOf(customerID));
        HashMap<String, Object> salesRequestParams = new HashMap<>();
        
        //items
        ArrayList<HashMap<String, Object>> arrListItems = new ArrayList<>();
        HashMap<String, Object> items = new HashMap<>();
        
        // One item: the plan's slot, quantity 1, the wallet's prepaid code (empty when none is
        // known) and the plan amount.
        items.put("SlotNumber", Integer.valueOf(planModel.getSlotNumber()));
        items.put("Quantity", 1);
        items.put("PrepaidCode", codeAfterPutSales);
        items.put("Amount", Double.valueOf(planModel.getAmount()));
        arrListItems.add(items);
        salesRequestParams.put("Items",arrListItems);
        
      
        // Body shape is {Customer:{customer id}, SaleRequest:{Items:[item]}}.
        mparams.put("Customer", custParams);
        mparams.put("SaleRequest", salesRequestParams);

        Retrofit retrofitClient = APIFactoryDRB.getRetrofitClientDRB(this, "PUT", extURL, null);
        EndPointInterfaceDRB apiService = retrofitClient.create(EndPointInterfaceDRB.class);
        Call<ResponseBody> responseBodyObservable = apiService.salesPut(mparams);

        responseBodyObservable.enqueue(new Callback<ResponseBody>() {

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // For a non-2xx reply the helper reports the error and no sale state is saved.
                if (!response.isSuccessful()) {


                    CustomProgressBar.hideProgressBar();
                    try {
                        HelperMethods.responseNotSuccessful(response, FundsConfirmation.this );
                    } catch (Exception e) {
                        e.printStackTrace();
                    }



                } else if (response.code()== 200 ) {

                    try {
                        String jsonString = HelperMethods.responseYesSuccessful(response);


                        JSONObject jsonObject = new JSONObject(jsonString);
                        // Without a Sale object the bar is hidden and nothing is stored or sent.
                        if (jsonObject.has("Sale")) {
                            JSONObject responseSaleObject = jsonObject.getJSONObject("Sale");
                            // The id is read as a string so it can be saved in preferences and
                            // later parsed to a long.
                            strSalesId = responseSaleObject.getString("Id");


                            if (responseSaleObject.has("SalePrepaids")) {
                                // Only the first prepaid entry is read; an empty array throws
                                // JSONException, caught below.
                                JSONObject responseSalePrepaidObject = responseSaleObject.getJSONArray("SalePrepaids").getJSONObject(0);

                                // When Code is missing, the wallet figures keep earlier values,
                                // but the sale id is still saved and the POST still runs.
                                if(responseSalePrepaidObject.has("Code")){


                                    codeAfterPutSales = responseSalePrepaidObject.getString("Code");


                                    walletCodeIntent=codeAfterPutSales;
                                    // optString yields an empty string for a missing key, so
                                    // absent figures are stored and shown as empty.
                                    walletCurrBalIntent=responseSalePrepaidObject.optString("CurrentBalance");
                                    walletPrevBalIntent=responseSalePrepaidObject.optString("PreviousBalance");
                                    // Fund added is the first sale item's PackageAmount as the
                                    // server returns it, not the plan amount that was sent.
                                    walletFundAddedIntent=responseSaleObject.getJSONArray("SaleItems").getJSONObject(0).optString("PackageAmount");
                                    walletAmountChanged=responseSalePrepaidObject.optString("AmountChanged");


                                    try{
                                        // Bonus is the prepaid change beyond the package, e.g.
                                        // AmountChanged 60 and PackageAmount 50 give 10.0; an
                                        // empty or non-numeric value throws NumberFormatException,
                                        // caught below, and the bonus keeps its previous value.
                                        walletBonusAdded = Double.parseDouble(responseSalePrepaidObject.optString("AmountChanged")) - Double.parseDouble(responseSaleObject.getJSONArray("SaleItems").getJSONObject(0).optString("PackageAmount"));
                                    } catch(Exception e){
                                        Log.e("DRB", e.toString());
                                    }

                                }
                            }


                            // Saved before the POST so that, if the POST fails or is cut off, the
                            // next confirm retries with this same sale.
                            saveCurrentSalesInfo();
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
                CustomProgressBar.hideProgressBar();
                // A transport failure of the PUT saves nothing, so the next confirm sends a new
                // PUT.
                DialogConstant.showErrorMessageHTTP(FundsConfirmation.this , HTTPKeys.RETROFIT_FAILURE);
            }
        });

    }


    /**
     * Keys written here match those read by loadCurrentSalesInfo and removed by
     * clearCurrentSalesInfo; the three lists must be kept in step.
     */
    private void saveCurrentSalesInfo(){
        DRBPreference.getInstance(this).addValue(PreferenceKeys.SALES_ID,strSalesId);
        DRBPreference.getInstance(this).addValue(PreferenceKeys.WALLET_CODE,walletCodeIntent);
        DRBPreference.getInstance(this).addValue(PreferenceKeys.WALLET_CURR_BALANCE,walletCurrBalIntent);
        DRBPreference.getInstance(this).addValue(PreferenceKeys.WALLET_PREV_BALANCE,walletPrevBalIntent);
        DRBPreference.getInstance(this).addValue(PreferenceKeys.WALLET_FUND_ADDED,walletFundAddedIntent);
        DRBPreference.getInstance(this).addValue(PreferenceKeys.WALLET_AMT_CHANGED,walletAmountChanged);
        // The double is saved as text, e.g. 10.0 becomes the string 10.0, which
        // loadCurrentSalesInfo parses back.
        DRBPreference.getInstance(this).addValue(PreferenceKeys.WALLET_BONUS_ADDED,String.valueOf(walletBonusAdded));
    }

    /**
     * Only the sales id decides, so removing SALES_ID alone is enough to force a new PUT; null or
     * empty means no pending sale.
     */
    private boolean hasCurrentSalesInfo(){
        String salesId = DRBPreference.getInstance(this).getValue(PreferenceKeys.SALES_ID);
        return (salesId!=null && !salesId.isEmpty());
    }

    private void loadCurrentSalesInfo(){
        strSalesId = DRBPreference.getInstance(this).getValue(PreferenceKeys.SALES_ID);
        walletCodeIntent = DRBPreference.getInstance(this).getValue(PreferenceKeys.WALLET_CODE);
        // The PUT item, the wallet record and the success screen all take the prepaid code from
        // the stored wallet code.
        codeAfterPutSales = walletCodeIntent;
        walletCurrBalIntent = DRBPreference.getInstance(this).getValue(PreferenceKeys.WALLET_CURR_BALANCE);
        walletPrevBalIntent = DRBPreference.getInstance(this).getValue(PreferenceKeys.WALLET_PREV_BALANCE);
        walletFundAddedIntent = DRBPreference.getInstance(this).getValue(PreferenceKeys.WALLET_FUND_ADDED);
        walletAmountChanged = DRBPreference.getInstance(this).getValue(PreferenceKeys.WALLET_AMT_CHANGED);
        String value = DRBPreference.getInstance(this).getValue(PreferenceKeys.WALLET_BONUS_ADDED);
        // A missing or empty bonus leaves walletBonusAdded unchanged instead of failing the parse.
        if(value!=null && !value.isEmpty()){
            walletBonusAdded = Double.valueOf(value);
        }
    }

    /**
     * Removes every key saveCurrentSalesInfo writes; in-memory fields such as strSalesId keep
     * their values.
     */
    private void clearCurrentSalesInfo(){
        DRBPreference.getInstance(this).removeValue(PreferenceKeys.SALES_ID);
        DRBPreference.getInstance(this).removeValue(PreferenceKeys.WALLET_CODE);
        DRBPreference.getInstance(this).removeValue(PreferenceKeys.WALLET_CURR_BALANCE);
        DRBPreference.getInstance(this).removeValue(PreferenceKeys.WALLET_PREV_BALANCE);
        DRBPreference.getInstance(this).removeValue(PreferenceKeys.WALLET_FUND_ADDED);
        DRBPreference.getInstance(this).removeValue(PreferenceKeys.WALLET_AMT_CHANGED);
        DRBPreference.getInstance(this).removeValue(PreferenceKeys.WALLET_BONUS_ADDED);

    }


    /**
     * Pays the sale named by strSalesId, with the card or, in the other mode, an IBTender entry.
     * It hides the progress bar on each outcome it handles.
     */
    private void callSalesPostApi() {

        String extURL = getResources().getString(R.string.site_watch_api_environment)+"/sale";

        //request body
        HashMap<String, Object> mparams = new HashMap<>();

        //sale request
        HashMap<String, Object> salesRequestParams = new HashMap<>();

        salesRequestParams.put("Id",Long.valueOf(strSalesId));

        if(!comingFor.equals(IntentKeys.CLUB_PLAN_ZERO.getKey())){
            //tender data
            
            HashMap<String, Object> tenderData = new HashMap<>();
            // Card values are re-read from cardDetail, so the latest edit result is what gets
            // sent.
            strCardNumber = cardDetail.get("AcctNum");
            strMonth = cardDetail.get("Month");
            strYear = cardDetail.get("Year");
            strZip=cardDetail.get("ZipCode");
            strCvv = cardDetail.get("Cvv");
            tenderData.put("TenderType", "Credit");
            // The card number is sent as a long, so it must be all digits; spaces or dashes make
            // Long.valueOf throw.
            tenderData.put("AcctNum", Long.valueOf(strCardNumber));
            // Month and year strings are joined before parsing, so a leading zero in the month is
            // lost in the integer and four characters become a three-digit number.
            tenderData.put("Exp", Integer.valueOf(strMonth+strYear));
            // Cvv stays a string, so any leading zero is kept.
            tenderData.put("Cvv", strCvv);

            salesRequestParams.put("TenderData",tenderData);

        }else{
            HashMap<String, Object> tenderData = new HashMap<>();
            tenderData.put("TenderType", "IBTender");
            salesRequestParams.put("TenderData",tenderData);
        }
         
        
        // Body shape is {SaleRequest:{Id, TenderData}}, with no customer block.
        mparams.put("SaleRequest", salesRequestParams);


        Retrofit retrofitClient = APIFactoryDRB.getRetrofitClientDRB(this, "POST", extURL, null);
        EndPointInterfaceDRB apiService = retrofitClient.create(EndPointInterfaceDRB.class);
        Call<ResponseBody> responseBodyObservable = apiService.salesPost(mparams);

        responseBodyObservable.enqueue(new Callback<ResponseBody>() {

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!response.isSuccessful()) {

                    CustomProgressBar.hideProgressBar();

                    try {


                        Context context = FundsConfirmation.this;

                        // The error body is parsed once; the message check and the helper use that
                        // same object.
                        JSONObject responseObject = HelperMethods.getResponseObject(response,context);
                        String message = responseObject.optString("message");
                        // The comparison runs after formatting so it matches the app's own message
                        // strings.
                        message = DialogConstant.formatMessageFromServer(context,message);
                        // These two messages mean the server refuses this sale while another one
                        // is open. The pending sale is then cancelled by id and the stored sale
                        // info cleared, so the next confirm opens a new sale.
                        if(message.equals(context.getResources().getString(R.string.msg_another_sw_sale))
                                || message.equals(context.getResources().getString(R.string.msg_another_sale))){
                            callSalesDeleteApi(); // cancel the ongoing sale
                            clearCurrentSalesInfo();
                        }

                        // Reported for every failed POST, including the two cancel cases; outside
                        // those cases the stored sale stays, and the next confirm retries the POST
                        // with it.
                        HelperMethods.responseNotSuccessful(response.code(),responseObject,context);


                    } catch (Exception e) {
                        e.printStackTrace();
                    }



                } else if (response.code()== 200) {

                    // Cleared before any local work, so the next confirm opens a new sale even if
                    // the steps below throw.
                    clearCurrentSalesInfo();

                    try {
                        String jsonString = HelperMethods.responseYesSuccessful(response);

                        // A body that is not valid JSON throws to the outer catch, which skips the
                        // local record and the success screen; the stored sale info is already
                        // cleared by then.
                        JSONObject jsonObject = new JSONObject(jsonString);

                    try{

                        // Opens the same wallet dataset that was read at start-up.
                        Dataset dataSetForPlan = CognitoSyncClientManager.getInstance().openOrCreateDataset(DRBDataSet.WALLET.getKey());

                        List<Record> records = dataSetForPlan.getAllRecords();

                        // Every existing record is removed, so the dataset ends up holding only
                        // this sale's record.
                        for (int i=0;i<records.size();i++){
                            dataSetForPlan.remove(records.get(i).getKey());

                        }


                        JSONObject jsonLocal = new JSONObject();
                        jsonLocal.put("plan_name", planModel.getTitle());
                        jsonLocal.put("plan_description", planModel.getDescription());
                        // Expiry and wash credit are stored empty for a wallet sale.
                        jsonLocal.put("plan_exp", "");
                        jsonLocal.put("wash_credit", "");
                        jsonLocal.put("sales_id", strSalesId);
                        jsonLocal.put("prepaid_code", codeAfterPutSales);
                        jsonLocal.put("customer_id", customerID);
                        jsonLocal.put("customer_code", customerCode);
                        jsonLocal.put("customer_last_name", customerLastName);
                        jsonLocal.put("plan_type", comingFor);
                        jsonLocal.put("sale_type", "wallet");
                        // sale_price holds the wallet's current balance from the PUT, not the plan
                        // amount.
                        jsonLocal.put("sale_price", walletCurrBalIntent);
                        jsonLocal.put("plan_status", "PLAN_STATUS_ACTIVE");
                        jsonLocal.put("slot_number", planModel.getSlotNumber());

                        // The sale id is the record key, so a repeat write for this sale
                        // overwrites the same record.
                        dataSetForPlan.put(strSalesId,jsonLocal.toString());

                        // Starts a sync with this activity passed as the first argument, as at
                        // start-up.
                        new DataSynchronization(FundsConfirmation.this , dataSetForPlan);

                    } catch(Exception e){
                        // A local write or sync error is only logged; the success screen still
                        // opens.
                        Log.e("DRB", e.toString());
                    }

                        CustomProgressBar.hideProgressBar();

                        Context context = FundsConfirmation.this;
                        // Extras carry the wallet figures from the PUT or from preferences, not
                        // from this POST's body.
                        Intent intent = new Intent(FundsConfirmation.this, FundsSuccess.class);

                        intent.putExtra("WALLET_CODE", walletCodeIntent);
                        intent.putExtra("WALLET_CURR_BAL", walletCurrBalIntent);
                        intent.putExtra("WALLET_PREV_BAL", walletPrevBalIntent);
                        intent.putExtra("WALLET_FUND_ADDED", walletFundAddedIntent);
                        intent.putExtra("WALLET_AMT_CHANGED", walletAmountChanged);
                        // The bonus double is sent as text, e.g. 10.0 as the string 10.0.
                        intent.putExtra("WALLET_BONUS_ADDED", walletBonusAdded + "");

                        // This screen is not finished, so back from the success screen returns
                        // here.
                        context.startActivity(intent);


                    } catch (JSONException e) {
                        Log.e("DRB", e.toString());
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                CustomProgressBar.hideProgressBar();
                // A transport failure leaves the stored sale in preferences, so the next confirm
                // goes straight to the POST again.
                DialogConstant.showErrorMessageHTTP(FundsConfirmation.this , HTTPKeys.RETROFIT_FAILURE);
            }
        });

    }

    /**
     * Cancels the pending sale by id with a DELETE whose body matches the POST's, tender included.
     * The response is not read; the caller clears the stored sale info itself right after
     * enqueuing.
     */
    private void callSalesDeleteApi() {

        String extURL = getResources().getString(R.string.site_watch_api_environment)+"/sale";

        //request body
        HashMap<String, Object> mparams = new HashMap<>();

        //sale request
        HashMap<String, Object> salesRequestParams = new HashMap<>();

        // strSalesId still holds the id here, because clearing the preferences afterwards leaves
        // the field alone.
        salesRequestParams.put("Id",Long.valueOf(strSalesId));

        if(!comingFor.equals(IntentKeys.CLUB_PLAN_ZERO.getKey())){
            //tender data

            HashMap<String, Object> tenderData = new HashMap<>();
            strCardNumber = cardDetail.get("AcctNum");
            strMonth = cardDetail.get("Month");
            strYear = cardDetail.get("Year");
            strZip=cardDetail.get("ZipCode");
            strCvv = cardDetail.get("Cvv");
            tenderData.put("TenderType", "Credit");
            tenderData.put("AcctNum", Long.valueOf(strCardNumber));
            tenderData.put("Exp", Integer.valueOf(strMonth+strYear));
            tenderData.put("Cvv", strCvv);

            salesRequestParams.put("TenderData",tenderData);

        }else{
            HashMap<String, Object> tenderData = new HashMap<>();
            tenderData.put("TenderType", "IBTender");
            salesRequestParams.put("TenderData",tenderData);
        }


        mparams.put("SaleRequest", salesRequestParams);


        Retrofit retrofitClient = APIFactoryDRB.getRetrofitClientDRB(this, "DELETE", extURL, null);
        EndPointInterfaceDRB apiService = retrofitClient.create(EndPointInterfaceDRB.class);
        // The DELETE goes through the cancelPassPlan endpoint method, with the HTTP method name
        // given to the client factory.
        Call<ResponseBody> responseBodyObservable = apiService.cancelPassPlan(mparams);

        responseBodyObservable.enqueue(new Callback<ResponseBody>() {

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Only logged; no message is shown to the user after a failed cancel.
                t.printStackTrace();
            }
        });

    }




    //AWS


    Dataset.SyncCallback sync = new Dataset.SyncCallback() {

        @Override
        public void onSuccess(Dataset dataset, List<Record> updatedRecords) {

        }

        @Override
        public void onFailure(final DataStorageException dse) {



        }

        @Override
        public boolean onConflict(Dataset dataset, List<SyncConflict> conflicts) {
            FundsConfirmation.this.runOnUiThread(new Runnable() {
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

    };




//Activity Result

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A card result replaces the map and all str fields, so the next POST and any later edit
        // use the new card.
        if (requestCode == Constants.REQ_CODE_FOR_EDIT_CARD) {
            // Make sure the request was successful
            if (resultCode == Constants.RES_CODE_FOR_EDIT_CARD) {

                // A result without the card extra leaves the current card in place.
                if (data.getSerializableExtra(IntentKeys.CARD_DETAIL.getKey()) != null) {

                    // The keyboard is closed before the fields are refreshed.
                    HelperMethods.closeKeyBoard(this);




                    cardDetail = (HashMap<String,String>) data.getSerializableExtra(IntentKeys.CARD_DETAIL.getKey());
                    strCardNumber = cardDetail.get("AcctNum");
                    textViewCCCardNumber.setText(strCardNumber);
                    textViewCCCardNumber.setText(HelperMethods.maskNumber(strCardNumber));
                    strMonth = cardDetail.get("Month");
                    strYear = cardDetail.get("Year");
                    textViewExpiryDate.setText(strMonth + "/" + strYear);
                    strZip=cardDetail.get("ZipCode");
                    strCvv = cardDetail.get("Cvv");
                    textViewZipCodeCard.setText(strZip);
                }
            }
        }



        // Result 112 from UpdateFunds carries the new plan. Its amount is what the next PUT sends:
        // a sale already opened for the earlier amount is not paid for this one.
        if (requestCode == Constants.REQ_CODE_FOR_EDIT_PLAN) {
            // Make sure the request was successful
            if (resultCode == Constants.RES_CODE_FOR_EDIT_PLAN) {
                // Only SALES_ID is removed: hasCurrentSalesInfo checks that key alone, and the
                // save after the next PUT overwrites the wallet keys.
                planModel = data.getExtras().getParcelable(IntentKeys.PLAN_DETAIL.getKey());
                DRBPreference.getInstance(this).removeValue(PreferenceKeys.SALES_ID);
                // The card is kept; only the amount shown changes.
                textFundsValue.setText("$" + HelperMethods.formatPrice(planModel.getAmount()));

            }
        }



    }


}
