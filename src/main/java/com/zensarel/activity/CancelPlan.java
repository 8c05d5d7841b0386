/*
 * Shows the customer's current pass plan and lets them cancel it. When online at creation,
 * onCreate reads the customer preferences, parses the cached plan records from the sync dataset
 * into listOfSales and starts a sync. The sync reports back through getDataSetAndRecord or
 * failure, and both end in initViews, which fills the screen from the first plan. The confirm
 * button sends a DELETE request for the customer's pass plan. On a 2xx answer the matching cached
 * record is marked de-activated, a new sync starts and a dialog leads to the menu. Cancelling
 * relies on listOfSales and the preferences having been loaded first.
 */
package com.zensarel.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.zensarel.R;
import com.zensarel.cognito.CognitoSyncClientManager;
import com.zensarel.cognito.DataSynchronization;
import com.zensarel.data.JsonToSalesBean;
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

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class CancelPlan extends AppCompatActivity implements DataSynchronization.RefreshPage {
    private Toolbar toolBar;
    private ImageView moveToHome,moveBack;
    private LinearLayout main_layout;
    private List<SalesBean> listOfSales;
    private TextView text_view_plan_name,text_view_description,text_view_next_billing_date,button_confirm;
    /**
     * All four are filled by getCustomerPreference, which runs only when the device is online at
     * creation; customerCreationType has no default until then.
     */
    private String customerID = "", customerCode = "", customerLastName = "",customerCreationType;
    /**
     * Opened in getPassPlanFromLocalDB and handed to the first sync.
     */
    private Dataset datasetOfSales;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cancel_plan);
        toolBar = (Toolbar) findViewById(R.id.common_tool_bar);

        moveToHome = (ImageView) toolBar.findViewById(R.id.image_view_home);
        moveToHome.setOnClickListener(listenersForTheScreen);

        moveBack = (ImageView) toolBar.findViewById(R.id.image_view_back);
        moveBack.setOnClickListener(listenersForTheScreen);

        main_layout = (LinearLayout)findViewById(R.id.main_layout);
        // Connectivity is checked only once here; when offline nothing is loaded and the confirm
        // button is never wired, so the screen cannot cancel.
        if (CheckInternet.isInternetOn(CancelPlan.this)) {
            main_layout.setVisibility(View.VISIBLE);
            // Preferences are read before any loading so that customerID and the creation type are
            // ready for a later cancel.
            getCustomerPreference();
            getPassPlanFromLocalDB();
        }else{
            main_layout.setVisibility(View.GONE);
            DialogConstant.showInternetNotWorking(CancelPlan.this);
        }
    }

    /**
     * Reads the cached plan records and then starts a sync. The views are filled later, from
     * getDataSetAndRecord or failure, or below if the local read fails.
     */
    private void getPassPlanFromLocalDB() {
        try {
            // The progress bar stays up until a sync callback or the catch below hides it.
            CustomProgressBar.showProgressBar(CancelPlan.this, false);
            listOfSales = new ArrayList<>();
            datasetOfSales = CognitoSyncClientManager.getInstance().openOrCreateDataset(DRBDataSet.CUSTOMER_PLAN.getKey());//creating/getting the DataSet for getting the Record
            List<Record> records = datasetOfSales.getAllRecords();// Getting all the Record
            for (int i = 0; i < records.size(); ++i) {
                Record record = records.get(i);
                // Records marked deleted are skipped, so listOfSales holds only live plans, in
                // dataset order.
                if (!record.isDeleted()) {
                    JSONObject jsonObject_sales = new JSONObject(record.getValue());
                    JsonToSalesBean salesBean = new JsonToSalesBean(jsonObject_sales);
                    listOfSales.add(salesBean.convertJsonToSalesBean());
                }
            }
            // The sync answers through this activity's getDataSetAndRecord or failure.
            new DataSynchronization(CancelPlan.this, datasetOfSales);
        } catch (Exception e) {
            // A bad record value stops the loop. listOfSales keeps only the plans parsed before
            // it, and the screen shows those without a sync.
            Log.e("DRB", e.toString());
            CustomProgressBar.hideProgressBar();
            showTheUIAfterSycFinished();
        }
    }

    private void getCustomerPreference() {
        customerID = DRBPreference.getInstance(CancelPlan.this).getValue(PreferenceKeys.CUSTOMER_ID_KEY);
        customerCode = DRBPreference.getInstance(CancelPlan.this).getValue(PreferenceKeys.CUSTOMER_CODE_KEY);
        customerLastName = DRBPreference.getInstance(CancelPlan.this).getValue(PreferenceKeys.CUSTOMER_LAST_NAME);
        customerCreationType = DRBPreference.getInstance(CancelPlan.this).getValue(PreferenceKeys.CUSTOMER_CREATION_TYPE);
    }

    /**
     * Only the plan at index 0 is displayed. With no plan there is nothing to show or cancel.
     */
    private void initViews() {
        text_view_plan_name = (TextView) findViewById(R.id.text_view_plan_name);
        text_view_description = (TextView) findViewById(R.id.text_view_description);
        text_view_next_billing_date = (TextView) findViewById(R.id.text_view_next_billing_date);
        // Returning here also skips wiring button_confirm, so with no plan the confirm button has
        // no listener and cancelling is impossible.
        if (listOfSales.isEmpty()) {
            return;
        }
        text_view_plan_name.setText(listOfSales.get(0).getPlan_name());
        text_view_description.setText(listOfSales.get(0).getPlan_description());
        // plan_exp is turned from UTC into a display date and shown as the next billing date.
        text_view_next_billing_date.setText(HelperMethods.getDateFromUtc(listOfSales.get(0).getPlan_exp()));
        button_confirm =(TextView)findViewById(R.id.button_confirm);
        button_confirm.setOnClickListener(listenersForTheScreen);
    }

    /**
     * One listener serves back, home and confirm, chosen by the clicked view's id.
     */
    View.OnClickListener listenersForTheScreen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.image_view_back:
                    finish();
                    break;
                case R.id.image_view_home:
                    //move to the main menu screen
                    ActivityUtils.getInstance().moveToMenuScreen(CancelPlan.this);
                    break;
                case R.id.button_confirm:
                    //cancel the pass plan on the server
                    if (CheckInternet.isInternetOn(CancelPlan.this)) {
                        callSalesDeleteApi();
                    }else{
                        DialogConstant.showInternetNotWorking(CancelPlan.this);
                    }
                    break;
            }
        }
    };

    /**
     * Asks the server to cancel the pass plan. On a 2xx response it then marks the cached plan as
     * de-activated.
     */
    private void callSalesDeleteApi() {
        CustomProgressBar.showProgressBar(CancelPlan.this, false);
        // The request goes to the environment's base URL from resources with "/passplan" appended.
        String url = getResources().getString(R.string.site_watch_api_environment) + "/passplan";
        HashMap<String, Object> idValue = new HashMap<String, Object>();
        // The id is sent as a number, so customerID "42" gives the body {"Customer":{"Id":42}}.
        idValue.put("Id",Integer.valueOf(customerID));
        HashMap<String,Object> requestBody = new HashMap<String , Object>();
        requestBody.put("Customer", idValue);
        // The DELETE method is passed to the factory, and the request still carries the JSON body
        // built above.
        EndPointInterfaceDRB apiHTTPService = APIFactoryDRB.getRetrofitClientDRB(CancelPlan.this, "DELETE", url, null).create(EndPointInterfaceDRB.class);
        Call<ResponseBody> call = apiHTTPService.cancelPassPlan(requestBody);
        // enqueue runs the request in the background and Retrofit delivers the answer to the
        // callback below.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    //HTTP SUCCESS 2XX
                    if (response.code() / 100 == 2) {
                        try {
                            CustomProgressBar.hideProgressBar();
                            // The body is not needed: a 2xx answer, empty or not, means cancelled.
                            HelperMethods.responseYesSuccessful(response);
                            // The same dataset key is opened again so the update is applied to the
                            // current stored records.
                            Dataset dataset =CognitoSyncClientManager.getInstance().openOrCreateDataset(DRBDataSet.CUSTOMER_PLAN.getKey());//creating/getting the DataSet for putting the Record
                            List<Record> records = dataset.getAllRecords();// Getting all the Record
                            for (int i = 0; i < records.size(); i++) {
                                Record record = records.get(i);
                                // Permanent customers are matched on customer_id and others on
                                // sales_id. Either way, the updated value is written back under
                                // the key it was found by.
                                if(customerCreationType.equals("CREATION_TYPE_PERMANENT")){
                                    // The record is matched against the plan shown on screen, the
                                    // first entry in listOfSales.
                                    if(record.getKey().equals(listOfSales.get(0).getCustomer_id())){
                                        //set the plan_status :- PLAN_STATUS_DE_ACTIVATED on cancellation permanent plan
                                        JSONObject jsonObject_sales_plan = new JSONObject(record.getValue());
                                        jsonObject_sales_plan.put("plan_status", "PLAN_STATUS_DE_ACTIVATED");
                                        dataset.put(record.getKey(), jsonObject_sales_plan.toString());
                                        // Only the first matching record is changed and synced. If
                                        // none matches, nothing is stored locally, but the success
                                        // dialog is still shown.
                                        new DataSynchronization(CancelPlan.this, dataset);
                                        break;
                                    }
                                }else{
                                    if(record.getKey().equals(listOfSales.get(0).getSales_id())){
                                        //set the plan_status :- PLAN_STATUS_DE_ACTIVATED on cancellation temporary plan
                                        JSONObject jsonObject_sales_plan = new JSONObject(record.getValue());
                                        jsonObject_sales_plan.put("plan_status", "PLAN_STATUS_DE_ACTIVATED");
                                        dataset.put(listOfSales.get(0).getSales_id(), jsonObject_sales_plan.toString());
                                        new DataSynchronization(CancelPlan.this, dataset);
                                        break;
                                    }
                                }
                            }
                            //Pass Plan cancelled Successfully
                            DialogConstant.showDialogForConfirmation(CancelPlan.this, getResources().getString(R.string.message_after_plan_cancellation), new DialogConstant.OnConfirmedListener() {
                                @Override
                                public void onConfirmed() {
                                    // The move to the menu screen waits 200 ms after the user
                                    // confirms the dialog.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            ActivityUtils.getInstance().moveToMenuScreen(CancelPlan.this);
                                        }
                                    }, 200L);
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return;
                    }
                } else if (!response.isSuccessful()) {
                    CustomProgressBar.hideProgressBar();
                    try {
                        // The error response is passed to HelperMethods.responseNotSuccessful, and
                        // any exception from it is only printed.
                        HelperMethods.responseNotSuccessful(response, CancelPlan.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A transport failure, where no HTTP response came back, hides the progress bar
                // and shows the generic HTTP error message.
                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(CancelPlan.this, HTTPKeys.RETROFIT_FAILURE);
            }
        });

    }
    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    public void getDataSetAndRecord(Dataset dataset, final List<Record> records) {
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

    /**
     * listOfSales is replaced by the synced records. A record that fails to parse ends the loop,
     * and the plans read before it are shown.
     */
    private void loadUpdatedRecordsFromAWS(List<Record> records) {
        try {
            listOfSales = new ArrayList<>();
            for (int i = 0; i < records.size(); ++i) {
                Record record = records.get(i);
                if (!record.isDeleted()) {
                    JSONObject jsonObject_sales = new JSONObject(record.getValue());
                    JsonToSalesBean salesBean = new JsonToSalesBean(jsonObject_sales);
                    listOfSales.add(salesBean.convertJsonToSalesBean());
                }
            }
            showTheUIAfterSycFinished();
        } catch (Exception e) {
            Log.e("DRB", e.toString());
            showTheUIAfterSycFinished();
        }
    }

    /**
     * Every loading path ends here, so the views always come from whatever listOfSales holds at
     * that moment.
     */
    private void showTheUIAfterSycFinished() {
        initViews();
    }

    @Override
    public void failure(DataStorageException dse) {
        // Without a sync the screen is built from the cached plans.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CustomProgressBar.hideProgressBar();
                showTheUIAfterSycFinished();
            }
        });
    }
}
