/*
 * Lists the user's prepaid vacuum plans, which are stored as JSON records in a Cognito Sync
 * dataset, and checks a plan's balance with a web service before opening the screen that uses it.
 * onCreate reads the customer preferences and the device copy of the dataset, then starts a
 * DataSynchronization that answers through getDataSetAndRecord or failure; both end in initViews,
 * which builds the card list and its adapter. Tapping a card sets prepaidCode. The use button and
 * the return from the usage screen call callGetVacuum, which removes a plan with a zero balance
 * and reloads. listOfVacuumSales, finalListOfVacuumTimes and prepaidCode are the state these steps
 * share.
 */
package com.zensarel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.zensarel.R;
import com.zensarel.adapter.VacuumTimeAdapter;
import com.zensarel.cognito.CognitoSyncClientManager;
import com.zensarel.cognito.DataSynchronization;
import com.zensarel.data.JsonToSalesBean;
import com.zensarel.data.VacuumTimeSingleModel;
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements RefreshPage so the DataSynchronization started in getVacuumPlanFromLocalDB can hand
 * back the synced records or a storage error.
 */
public class VacuumTimeActivity extends AppCompatActivity implements
        DataSynchronization.RefreshPage {

    private Toolbar toolBar;
    private ImageView moveToHome, moveBack;
    private TextView noVacuumPlan, addVacuumTime, useVacuumTime;
    private RecyclerView recyclerViewVacuumTime;
    private LinearLayoutManager linearLayoutManager;
    private VacuumTimeAdapter planAdapter;
    /**
     * Holds one view model per sales bean, in the same order, and keeps the selection flags the
     * adapter draws; initViews replaces it on every call.
     */
    private ArrayList<VacuumTimeSingleModel> finalListOfVacuumTimes;
    private LinearLayout layoutOr;
    private LinearLayout bottom_layout;
    private LinearLayout layoutForVacuumTime;
    private ScrollView scrollView;
    private Dataset datasetOfVacuum;
    /**
     * An empty prepaidCode means no plan is selected, and the use button and onActivityResult both
     * test for it; the customer fields are filled by getCustomerPreference.
     */
    private String customerID = "", customerCode = "", customerLastName = "", prepaidCode = "";
    /**
     * Replaced by a new list on each read of the device dataset and on each sync result, and read
     * by initViews to build the cards.
     */
    private List<SalesBean> listOfVacuumSales;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so the fonts configured for Calligraphy apply to the views this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vaccum_time);

        toolBar = (Toolbar) findViewById(R.id.common_tool_bar);
        moveToHome = (ImageView) toolBar.findViewById(R.id.image_view_home);
        moveToHome.setOnClickListener(listenersForTheScreen);
        moveBack = (ImageView) toolBar.findViewById(R.id.image_view_back);
        moveBack.setOnClickListener(listenersForTheScreen);


        // With no connection neither the dataset read nor the sync starts and initViews never
        // runs, so only the two toolbar buttons respond.
        if (CheckInternet.isInternetOn(this)) {
            getCustomerPreference();
            getVacuumPlanFromLocalDB(true);
        } else {
            DialogConstant.showInternetNotWorking(this);
        }
    }

    private void getVacuumPlanFromLocalDB(boolean isNeededProgress) {

        try {
            if (isNeededProgress) {
                // The bar shown here is hidden later by getDataSetAndRecord or failure. The flag
                // is false on the reload after a zero balance, because the bar from callGetVacuum
                // is still showing then.
                CustomProgressBar.showProgressBar(this, false);
            }
            listOfVacuumSales = new ArrayList<>();
            // DRBDataSet.VACUUM supplies the dataset name; the dataset is created on the device if
            // it does not exist yet.
            datasetOfVacuum = CognitoSyncClientManager.getInstance()
                    .openOrCreateDataset(DRBDataSet.VACUUM.getKey());
            List<Record> records = datasetOfVacuum.getAllRecords();

            for (int i = 0; i < records.size(); i++) {
                Record record = records.get(i);
                // Records marked deleted stay in the dataset, so they are skipped here to keep
                // removed plans off the list.
                if (!record.isDeleted()) {
                    // Each record value is JSON text turned into a SalesBean; a record that fails
                    // to parse throws to the catch below, and the sync is then never started.
                    JSONObject obj = new JSONObject(records.get(i).getValue());
                    JsonToSalesBean vacuumSalesBean = new JsonToSalesBean(obj);
                    SalesBean sb = vacuumSalesBean.convertJsonToSalesBean();
                    listOfVacuumSales.add(sb);
                }
            }
            // The sync reports through getDataSetAndRecord or failure. The list read above is
            // shown only if that callback brings no records, or if the sync fails.
            new DataSynchronization(this, datasetOfVacuum);

        } catch (Exception e) {
            Log.e("DRB", e.toString());
        }
    }

    private void getCustomerPreference() {
        // Each value is read from the app's stored preferences under its key.
        customerID = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_ID_KEY);
        customerCode = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_CODE_KEY);
        customerLastName = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_LAST_NAME);
    }

    /**
     * Every call rebuilds the plan list from listOfVacuumSales with no item selected, so
     * prepaidCode is emptied too.
     */
    private void initViews() {

        // The bottom bar with the add and use buttons becomes visible only here, after a sync
        // result or failure arrives.
        bottom_layout = (LinearLayout) findViewById(R.id.bottom_layout);
        bottom_layout.setVisibility(View.VISIBLE);
        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        layoutForVacuumTime = (LinearLayout) findViewById(R.id.layout_for_vacuum_time);
        layoutOr = (LinearLayout) findViewById(R.id.layout_or);
        noVacuumPlan = (TextView) findViewById(R.id.no_vacuum_plan);
        addVacuumTime = (TextView) findViewById(R.id.add_vacuum_time);
        addVacuumTime.setOnClickListener(listenersForTheScreen);
        useVacuumTime = (TextView) findViewById(R.id.use_vacuum_time);
        useVacuumTime.setOnClickListener(listenersForTheScreen);
        noVacuumPlan = (TextView) findViewById(R.id.no_vacuum_plan);
        finalListOfVacuumTimes = new ArrayList<>();
        prepaidCode = "";

        // With no plans, the list, the use button and the "or" divider are hidden and the empty
        // message shows; otherwise the reverse.
        if (listOfVacuumSales.size() == 0) {
            layoutForVacuumTime.setVisibility(View.GONE);
            noVacuumPlan.setVisibility(View.VISIBLE);
            useVacuumTime.setVisibility(View.GONE);
            layoutOr.setVisibility(View.GONE);
        } else if (listOfVacuumSales.size() > 0) {
            layoutForVacuumTime.setVisibility(View.VISIBLE);
            noVacuumPlan.setVisibility(View.GONE);
            useVacuumTime.setVisibility(View.VISIBLE);
            layoutOr.setVisibility(View.VISIBLE);
            // For example, two sales beans give two unselected models, each carrying that bean's
            // plan name, prepaid code and slot number.
            for (int i = 0; i < listOfVacuumSales.size(); i++) {
                VacuumTimeSingleModel vacuumTimeSingleModel = new VacuumTimeSingleModel();
                vacuumTimeSingleModel.setPlanName(listOfVacuumSales.get(i).getPlan_name());
                vacuumTimeSingleModel.setSelected(false);
                vacuumTimeSingleModel.setPrepaidCode(listOfVacuumSales.get(i).getPrepaid_code());
                vacuumTimeSingleModel.setSlotNumber(listOfVacuumSales.get(i).getSlot_number());
                finalListOfVacuumTimes.add(vacuumTimeSingleModel);
            }
        }

        recyclerViewVacuumTime = (RecyclerView) findViewById(R.id.recycler_view_vacuum_time);
        linearLayoutManager = new LinearLayoutManager(this);
        recyclerViewVacuumTime.setLayoutManager(linearLayoutManager);
        recyclerViewVacuumTime.setItemAnimator(new DefaultItemAnimator());
        // The list is rebuilt with a new adapter on each call, so the RecyclerView's own size does
        // not depend on its contents.
        recyclerViewVacuumTime.setHasFixedSize(true);
        planAdapter = new VacuumTimeAdapter(this, finalListOfVacuumTimes);
        recyclerViewVacuumTime.setAdapter(planAdapter);

        // Toggles the tapped plan and deselects all others.
        planAdapter.setOnCardItemClickListener(new VacuumTimeAdapter.CustomItemClickListener() {
            @Override
            public void onCardItemClick(View v, int position) {
                // Example: with three cards and card 0 selected, tapping card 2 clears cards 0 and
                // 1, selects card 2 and sets prepaidCode to its code; tapping card 2 again clears
                // it and empties prepaidCode.
                for (int i = 0; i < finalListOfVacuumTimes.size(); i++) {
                    if (i == position) {

                        /*Already Selected*/
                        if (finalListOfVacuumTimes.get(position).isSelected()) {
                            prepaidCode = "";
                            finalListOfVacuumTimes.get(position).setSelected(false);
                        } else {  /*Non Selected*/
                            if (!finalListOfVacuumTimes.get(position).isSelected()) {
                                prepaidCode = finalListOfVacuumTimes.get(position).getPrepaidCode();
                                finalListOfVacuumTimes.get(position).setSelected(true);
                            }
                        }
                    } else {
                        finalListOfVacuumTimes.get(i).setSelected(false);
                    }
                }
                // The whole list is redrawn because up to two cards change state in one tap.
                planAdapter.notifyDataSetChanged();
            }
        });

    }


    /**
     * Returns the first model whose slot number equals slotNumber, or null when none does; every
     * model's slot number must be non-null.
     */
    private VacuumTimeSingleModel getItemBySlot(ArrayList<VacuumTimeSingleModel> list, String slotNumber) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getSlotNumber().equals(slotNumber)) {
                return list.get(i);
            }
        }
        return null;
    }

    /**
     * Counts the models whose slot number equals slotNumber; an empty list gives 0.
     */
    private int getCountOfItemBySlot(ArrayList<VacuumTimeSingleModel> list, String slotNumber) {
        int countOfItemBySlot = 0;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getSlotNumber().equals(slotNumber)) {
                countOfItemBySlot++;
            }
        }
        return countOfItemBySlot;
    }

    private void callGetVacuum(final boolean isMove) {

        if (CheckInternet.isInternetOn(this)) {
            // The bar stays up until one of the response branches hides it, or, on a zero balance,
            // until the reload's sync callback does.
            CustomProgressBar.showProgressBar(this);
            String API_URL = null;
            try {
                // The prepaid code is first passed through encodeCustomerCode and then URL-encoded
                // as UTF-8, so characters such as a slash or a space cannot split the path.
                API_URL = getResources().getString(R.string.site_watch_api_environment)
                        + "/prepaid/balance/"
                        + URLEncoder.encode(HelperMethods.encodeCustomerCode(prepaidCode), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                CustomProgressBar.hideProgressBar();
                API_URL = null;
            }

            // The Retrofit client is built for a GET to the full balance URL from above.
            EndPointInterfaceDRB apiService =
                    APIFactoryDRB.getRetrofitClientDRB(this, "GET", API_URL, null)
                            .create(EndPointInterfaceDRB.class);

            Call<ResponseBody> call = apiService.getWalletBalance(prepaidCode);

            // The request runs asynchronously; Retrofit on Android delivers these callbacks on the
            // main thread, so the list and views can be changed directly.
            call.enqueue(new retrofit2.Callback<ResponseBody>() {

                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                    if (response.isSuccessful()) {

                        // Only status 200 is parsed; any other successful status just hides the
                        // bar.
                        if (response.code() == 200) {
                            JSONObject jsonObject = null;

                            try {
                                // The helper returns the response body as text, which must be a
                                // JSON object.
                                jsonObject = new JSONObject(HelperMethods.responseYesSuccessful(response));
                            } catch (JSONException e) {
                                CustomProgressBar.hideProgressBar();
                                e.printStackTrace();
                            }

                            // Body was not valid JSON
                            if (jsonObject == null) {
                                return;
                            }

                            try {
                                // The expected body is an object with a "Prepaid" object holding
                                // "Balance"; without "Prepaid" the bar is hidden and nothing else
                                // happens.
                                if (jsonObject.has("Prepaid")) {
                                    JSONObject prepaidObject = jsonObject.getJSONObject("Prepaid");

                                    if (prepaidObject.has("Balance")) {
                                        try {

                                            String balance = prepaidObject.getString("Balance");
                                            String num = HelperMethods.formatPrice(prepaidObject.getString("Balance"));

                                            // Only the exact string "0" counts as an empty
                                            // balance; a value such as "0.00" goes on to the
                                            // selection loop below.
                                            if (prepaidObject.getString("Balance").equals("0")) {

                                                // The dataset is opened again by its key so the
                                                // records read below are the current device copy.
                                                Dataset dataset = CognitoSyncClientManager.getInstance()
                                                        .openOrCreateDataset(DRBDataSet.VACUUM.getKey());

                                                List<Record> records = dataset.getAllRecords();

                                                // Removes only the first live record whose
                                                // prepaid_code matches, if any, then reloads
                                                // without a second progress bar.
                                                for (int i = 0; i < records.size(); i++) {
                                                    Record record = records.get(i);
                                                    if (!record.isDeleted()) {
                                                        try {
                                                            JSONObject recordObject = new JSONObject(records.get(i).getValue());

                                                            if (recordObject.getString("prepaid_code")
                                                                    .equals(prepaidCode)) {
                                                                // Removing marks the record deleted on the device;
                                                                // the reload that follows skips it, starts a new
                                                                // sync, and that sync's callback hides the progress
                                                                // bar still showing.
                                                                dataset.remove(record.getKey());
                                                                break;
                                                            }
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                                getVacuumPlanFromLocalDB(false);
                                                return;
                                            }

                                            // For a non-zero balance, the loop below finds the
                                            // selected plan by its prepaid code and clears every
                                            // other flag.
                                            CustomProgressBar.hideProgressBar();
                                            for (int i = 0; i < finalListOfVacuumTimes.size(); i++) {

                                                /*Selected item*/
                                                if (finalListOfVacuumTimes.get(i).getPrepaidCode().equals(prepaidCode)) {

                                                    // Only the use button passes isMove as true; the
                                                    // call from onActivityResult only rechecks the
                                                    // balance. Request code 200 is the one
                                                    // onActivityResult tests.
                                                    if (isMove) {
                                                        Intent intent = new Intent(VacuumTimeActivity.this, UseVacuumTime.class);
                                                        intent.putExtra("Vacuum_Name", finalListOfVacuumTimes.get(i).getPlanName());
                                                        intent.putExtra("Prepaid_Code", finalListOfVacuumTimes.get(i).getPrepaidCode());
                                                        startActivityForResult(intent, 200);
                                                    }
                                                }
                                               /*Unselected item*/
                                                else {
                                                    finalListOfVacuumTimes.get(i).setSelected(false);
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else {
                                    CustomProgressBar.hideProgressBar();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            CustomProgressBar.hideProgressBar();
                        }
                    } else if (!response.isSuccessful()) {
                        CustomProgressBar.hideProgressBar();
                        try {
                            HelperMethods.responseNotSuccessful(response, VacuumTimeActivity.this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    CustomProgressBar.hideProgressBar();
                    // A network or conversion failure hides the bar and shows the shared HTTP
                    // error message.
                    DialogConstant.showErrorMessageHTTP(VacuumTimeActivity.this, HTTPKeys.RETROFIT_FAILURE);
                }
            });
        } else {
            DialogConstant.showInternetNotWorking(this);
        }
    }

    /**
     * Waits 100 ms on a new thread, then posts a scroll to the bottom of the scroll view; the
     * Handler is bound to the calling thread's looper, so this must be called from the main
     * thread.
     */
    private void scrollUpFilter() {

        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    // The pause runs off the main thread so the UI keeps responding while it
                    // waits.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }

                handler.post(new Runnable() {
                    public void run() {
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
            }
        });
        thread.start();
    }

    private void scrollDownFilter() {

        // Works like scrollUpFilter: a 100 ms pause on a new thread, then a scroll to the bottom
        // posted to the calling thread.
        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {

                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }

                handler.post(new Runnable() {
                    public void run() {
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Shared by both toolbar icons and the add and use buttons; the view id picks the action.
     */
    View.OnClickListener listenersForTheScreen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.image_view_back:
                    finish();
                    break;
                case R.id.image_view_home:
                    // Opens the menu screen through the shared navigation helper.
                    ActivityUtils.getInstance().moveToMenuScreen(VacuumTimeActivity.this);
                    break;
                case R.id.add_vacuum_time:
                    Intent intent = new Intent(VacuumTimeActivity.this, AddVacuumTime.class);
                    startActivity(intent);
                    break;
                case R.id.use_vacuum_time:
                    // Use needs at least one plan, a selected plan and a connection; with no
                    // connection this branch does nothing and shows no message.
                    if (finalListOfVacuumTimes.size() > 0) {

                        if (!prepaidCode.equals("")) {
                            if (CheckInternet.isInternetOn(VacuumTimeActivity.this)) {
                                callGetVacuum(true);
                            }
                        } else {
                            DialogConstant.showValidationMessage(VacuumTimeActivity.this,
                                    getResources().getString(R.string.select_vacuum));
                        }
                    } else {
                        DialogConstant.showValidationMessage(VacuumTimeActivity.this,
                                getResources().getString(R.string.you_have_no_vacuum_to_use));
                    }
                    break;
            }
        }
    };

    @Override
    public void getDataSetAndRecord(Dataset dataSet, final List<Record> records) {
        // Both branches touch views and the progress bar, so the work is posted to the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                CustomProgressBar.hideProgressBar();
                // A non-empty sync result replaces the plans read from the device; an empty one
                // leaves that earlier list as it is and just builds the views.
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
        // The plans already read from the device are shown as they are.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CustomProgressBar.hideProgressBar();
                showTheUIAfterSycFinished();
            }
        });
    }

    /**
     * Rebuilds the vacuum sales list after sync is done with AWS and shows the UI.
     *
     * @param records updated records of the data set
     */
    private void loadUpdatedRecordsFromAWS(List<Record> records) {

        try {
            // The synced records replace the whole list; a record that fails to parse stops the
            // rebuild, is logged, and the views are not rebuilt.
            listOfVacuumSales = new ArrayList<>();
            Log.e("DRB", "Load updated records from AWS size : " + records.size());
            for (int i = 0; i < records.size(); i++) {
                Record record = records.get(i);
                Log.e("DRB", "Status of record for position :  " + i + " and its status :  " + records.get(i).isDeleted());
                // Deleted records are skipped here too, so a plan removed after a zero balance
                // stays off the list.
                if (!record.isDeleted()) {
                    JSONObject obj = new JSONObject(records.get(i).getValue());
                    JsonToSalesBean jsonToSalesBean = new JsonToSalesBean(obj);
                    SalesBean salesBean = jsonToSalesBean.convertJsonToSalesBean();
                    listOfVacuumSales.add(salesBean);
                }
            }
            showTheUIAfterSycFinished();
        } catch (Exception e) {
            Log.e("DRB", e.toString());
        }
    }

    public void showTheUIAfterSycFinished() {
        // Called from both sync callbacks and from loadUpdatedRecordsFromAWS to rebuild the list
        // and reset the selection.
        initViews();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On return from the usage screen, the still-selected plan's balance is checked again
        // without reopening that screen, so a plan left at zero is removed and the list reloads;
        // resultCode is not read.
        if (requestCode == 200 && finalListOfVacuumTimes.size() > 0 && !prepaidCode.equals("")) {
            if (CheckInternet.isInternetOn(VacuumTimeActivity.this)) {
                callGetVacuum(false);
            }
        }
    }
}
