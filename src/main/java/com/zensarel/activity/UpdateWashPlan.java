/*
 * Lets the customer pick a wash plan and returns the choice to the calling screen through
 * setResult, with the PLAN_DETAIL and COMING_FOR extras. On start it reads the customer's current
 * plans from the local Cognito CUSTOMER_PLAN dataset into listOfSales, starts a sync, and waits
 * for getDataSetAndRecord or failure to call back. getDataAfterSync then shows either an "already
 * purchased" message or the plan list. The list loads DRB items first and WLM wash plans second,
 * so each plan can take its price from the item with the same slot number. The Next button checks
 * the selection against the flow key in comingFOR and the first sale in listOfSales before it
 * finishes.
 */
package com.zensarel.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.zensarel.R;
import com.zensarel.adapter.PlanAdapter;
import com.zensarel.cognito.CognitoSyncClientManager;
import com.zensarel.cognito.DataSynchronization;
import com.zensarel.data.ItemModel;
import com.zensarel.data.JsonToSalesBean;
import com.zensarel.data.PlanModel;
import com.zensarel.data.constant.Constants;
import com.zensarel.data.database.SalesBean;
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
import com.zensarel.webservice.APIFactoryWLM;
import com.zensarel.webservice.EndPointInterfaceDRB;
import com.zensarel.webservice.EndPointInterfaceWLM;

import java.util.ArrayList;
import java.util.List;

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
 * Implements RefreshPage so that the DataSynchronization started in getPlanFromLocal can report
 * its result back here.
 */
public class UpdateWashPlan extends AppCompatActivity implements DataSynchronization.RefreshPage {

    /**
     * Plans shown in the list. Entries are cleared and added in place, and each one carries its
     * own selected flag and an amount set from the matching DRB item.
     */
    private ArrayList<PlanModel> listOfPassPlanFromWLM;
    /**
     * Items from the DRB API, used only to look up a plan's amount by slot number.
     */
    private ArrayList<ItemModel> listOfItemsFromDRB;
    private RecyclerView recyclerViewPlans;
    private ImageView moveToHome, moveBack, infoPlan;
    private PlanAdapter planAdapter;
    private LinearLayoutManager linearLayoutManager;
    /**
     * The plan found selected when Next is pressed; the result intent carries it.
     */
    PlanModel selectedPlanModel;
    /**
     * Current purchases read from the CUSTOMER_PLAN dataset. Only the element at index 0 is
     * consulted when deciding what to show and whether a change is allowed.
     */
    List<SalesBean> listOfSales;
    private RelativeLayout parentViewPassPlan;
    private Toolbar toolBar;
    private TextView alreadyPurchased, nextButton, descriptionText, noItemsFound;
    /**
     * Plan passed in by the caller; any listed plan with the same slot number starts out selected.
     */
    private PlanModel planModelCameFromIntent;
    private Dataset dataset;

    /**
     * Flow key from the COMING_FOR extra, "" when absent. The Next handler overwrites it with the
     * key it decides on.
     */
    private String comingFOR = "";
    private String customerID = "";
    private String customerCode = "";
    private String customerLastName = "";

    /**
     * Wraps the base context with Calligraphy so the activity's views get its font handling.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_wash_plan);
        getCustomerPreference();
        // Without extras, comingFOR stays "" and no plan is preselected.
        if (getIntent().getExtras() != null) {
            comingFOR = getIntent().getExtras().getString(IntentKeys.COMING_FOR.getKey());
            planModelCameFromIntent = getIntent().getExtras().getParcelable(IntentKeys.PLAN_DETAIL.getKey());
        }
        // getString returns null for a missing key, and the later equals calls on comingFOR need a
        // non-null value.
        if (comingFOR == null) {
            comingFOR = "";
        }
        // Both panels start hidden; getDataAfterSync decides which one becomes visible.
        parentViewPassPlan = findViewById(R.id.parent_view_pass_plan);
        parentViewPassPlan.setVisibility(View.GONE);

        alreadyPurchased = findViewById(R.id.already_purchased);
        alreadyPurchased.setVisibility(View.GONE);

        // When offline, only the dialog is shown and both panels stay hidden, because nothing else
        // triggers loading.
        if (CheckInternet.isInternetOn(UpdateWashPlan.this)) {
            getPlanFromLocal();
        } else {
            DialogConstant.showInternetNotWorking(UpdateWashPlan.this);
        }
    }

    /**
     * Reads the stored customer id, code and last name into fields.
     */
    private void getCustomerPreference() {
        customerID = DRBPreference.getInstance(UpdateWashPlan.this).
                getValue(PreferenceKeys.CUSTOMER_ID_KEY);
        customerCode = DRBPreference.getInstance(UpdateWashPlan.this).
                getValue(PreferenceKeys.CUSTOMER_CODE_KEY);
        customerLastName = DRBPreference.getInstance(UpdateWashPlan.this).
                getValue(PreferenceKeys.CUSTOMER_LAST_NAME);
    }

    /**
     * Shows the message panel in place of the plan list; the caller sets its text.
     */
    private void showViewForAlreadyPurchased() {
        alreadyPurchased.setVisibility(View.VISIBLE);
        parentViewPassPlan.setVisibility(View.GONE);
    }

    /**
     * Shows the plan list and hides the message, then builds the list through initViews.
     */
    private void showFreshListings() {
        parentViewPassPlan.setVisibility(View.VISIBLE);
        alreadyPurchased.setVisibility(View.GONE);
        initViews();
    }

    /**
     * Sets up the list screen and starts the item and plan downloads. It runs again on each call,
     * creating a new empty plan list and a new adapter over it.
     */
    private void initViews() {
        listOfPassPlanFromWLM = new ArrayList<>();
        infoPlan = findViewById(R.id.infoPlan);
        String monthlyPlans = DRBRememberMePreference.getInstance(UpdateWashPlan.this).
                getValue(PreferenceKeys.MONTHLY_PASS_PLANS);
        // The info icon is shown and clickable only when monthly pass plan text is stored;
        // otherwise its listener is cleared.
        if (!monthlyPlans.equals("")) {
            infoPlan.setVisibility(View.VISIBLE);
            infoPlan.setOnClickListener(listenersForTheScreen);
        } else {
            infoPlan.setVisibility(View.GONE);
            infoPlan.setOnClickListener(null);
        }
        noItemsFound = findViewById(R.id.no_items_found);
        recyclerViewPlans = findViewById(R.id.recycler_view_plans);
        linearLayoutManager = new LinearLayoutManager(UpdateWashPlan.this);
        recyclerViewPlans.setLayoutManager(linearLayoutManager);
        recyclerViewPlans.setItemAnimator(new DefaultItemAnimator());
        // Tells RecyclerView that its own size does not change with the adapter's content.
        recyclerViewPlans.setHasFixedSize(true);

        toolBar = findViewById(R.id.common_tool_bar);
        moveToHome = toolBar.findViewById(R.id.image_view_home);
        moveToHome.setOnClickListener(listenersForTheScreen);
        moveBack = toolBar.findViewById(R.id.image_view_back);
        moveBack.setOnClickListener(listenersForTheScreen);

        nextButton = findViewById(R.id.next_button);
        nextButton.setOnClickListener(listenersForTheScreen);

        // The adapter gets the list created above. Later loads clear and refill this same list
        // rather than assigning a new one, so notifyDataSetChanged applies to the list the adapter
        // was given.
        planAdapter = new PlanAdapter(UpdateWashPlan.this, listOfPassPlanFromWLM);
        recyclerViewPlans.setAdapter(planAdapter);
        planAdapter.setOnCardItemClickListener(new PlanAdapter.CustomItemClickListener() {
            @Override
            public void onCardItemClick(View v, int position) {
                // Keeps at most one plan selected: the tapped plan toggles and every other plan is
                // cleared. For plans A, B, C with B selected, tapping C leaves only C selected,
                // and tapping C again leaves none.
                for (int i = 0; i < listOfPassPlanFromWLM.size(); i++) {
                    if (i == position) {
                        if (listOfPassPlanFromWLM.get(position).isSelected()) {
                            listOfPassPlanFromWLM.get(position).setSelected(false);
                        } else {
                            if (!listOfPassPlanFromWLM.get(position).isSelected()) {
                                listOfPassPlanFromWLM.get(position).setSelected(true);
                            }
                        }
                    } else {
                        listOfPassPlanFromWLM.get(i).setSelected(false);
                    }
                }
                planAdapter.notifyDataSetChanged();
            }
        });

        // Without a connection the downloads are skipped and the list stays empty.
        if (CheckInternet.isInternetOn(UpdateWashPlan.this)) {
            callGETItemsAPI();
        }
    }

    private void getPlanFromLocal() {
        try {
            // The progress bar stays up until one of the sync callbacks hides it.
            CustomProgressBar.showProgressBar(UpdateWashPlan.this, false);
            listOfSales = new ArrayList<>();
            // Reads the cached plan records first, then starts a sync. The activity implements
            // DataSynchronization.RefreshPage, and the flow resumes in getDataSetAndRecord or
            // failure.
            dataset = CognitoSyncClientManager.getInstance().openOrCreateDataset(DRBDataSet.CUSTOMER_PLAN.getKey());
            List<Record> records = dataset.getAllRecords();
            JSONObject jsonObject;
            JsonToSalesBean jsonToSalesBean;
            // Deleted records are skipped, and every other record value is parsed as JSON and
            // converted into a SalesBean. Any exception, such as a malformed record, ends the
            // loop, skips the sync start and is only logged.
            for (int i = 0; i < records.size(); i++) {
                Record record = records.get(i);
                if (!record.isDeleted()) {
                    jsonObject = new JSONObject(record.getValue());
                    jsonToSalesBean = new JsonToSalesBean(jsonObject);
                    listOfSales.add(jsonToSalesBean.convertJsonToSalesBean());
                }
            }
            // The instance is not kept; its result reaches this activity through the RefreshPage
            // callbacks.
            new DataSynchronization(UpdateWashPlan.this, dataset);
        } catch (Exception e) {
            Log.e("DRB", e.toString());
        }
    }

    /**
     * Rebuilds listOfSales from only the records the sync reported as updated, replacing what was
     * read locally, then picks the panel through getDataAfterSync. If an exception occurs it is
     * logged, and getDataAfterSync is not reached.
     */
    private void getPlanFromRemote(List<Record> records) {
        try {
            listOfSales = new ArrayList<>();
            JSONObject jsonObject;
            JsonToSalesBean jsonToSalesBean;
            for (int i = 0; i < records.size(); i++) {
                Record record = records.get(i);
                if (!record.isDeleted()) {
                    jsonObject = new JSONObject(record.getValue());
                    jsonToSalesBean = new JsonToSalesBean(jsonObject);
                    listOfSales.add(jsonToSalesBean.convertJsonToSalesBean());
                }
            }
            getDataAfterSync();
        } catch (Exception e) {
            Log.e("DRB", e.toString());
        }
    }

    /**
     * First step of the list load: fetches the DRB item list, then chains to callGETWLMWashPlans.
     * The progress bar shown here is hidden by that later call or by an error path.
     */
    private void callGETItemsAPI() {
        CustomProgressBar.showProgressBar(UpdateWashPlan.this, false);
        // The request path is the environment base from the string resources plus "/items", sent
        // as a GET with no body.
        Retrofit retrofit = APIFactoryDRB.getRetrofitClientDRB(UpdateWashPlan.this, "GET",
                (getResources().getString(R.string.site_watch_api_environment) + "/items"), null);

        EndPointInterfaceDRB endPointInterface = retrofit.create(EndPointInterfaceDRB.class);
        Call<ResponseBody> call = endPointInterface.getItems();
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    // Only status 200 continues; any other 2xx status ends the callback with no
                    // further action.
                    if (response.code() == 200) {
                        try {
                            // The helper returns the body text, which must parse as a JSON object.
                            JSONObject jsonObject =
                                    new JSONObject(HelperMethods.responseYesSuccessful(response));
                            JSONArray jsonArray;
                            listOfItemsFromDRB = new ArrayList<>();
                            // A response without "Items" leaves the list empty, so every plan
                            // later keeps its amount of "0". Each item needs all four keys; a
                            // missing key throws a JSONException, which is caught below.
                            if (jsonObject.has("Items")) {
                                jsonArray = jsonObject.getJSONArray("Items");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    ItemModel itemModel = new ItemModel();
                                    itemModel.setAmount(jsonArray.getJSONObject(i).getString("Amount"));
                                    itemModel.setItemName(jsonArray.getJSONObject(i).getString("ItemName"));
                                    itemModel.setItemType(jsonArray.getJSONObject(i).getString("ItemType"));
                                    itemModel.setSlotNumber(jsonArray.getJSONObject(i).getString("SlotNumber"));
                                    listOfItemsFromDRB.add(itemModel);
                                }
                            }
                            // Plans are requested only after the items arrive, so the slot number
                            // lookup in the next call has prices to match.
                            callGETWLMWashPlans();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (!response.isSuccessful()) {
                    // Error responses and transport failures hide the progress bar before the
                    // error is reported.
                    CustomProgressBar.hideProgressBar();
                    try {
                        HelperMethods.responseNotSuccessful(response, UpdateWashPlan.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(UpdateWashPlan.this, HTTPKeys.RETROFIT_FAILURE);
            }
        });
    }

    /**
     * Second step: fetches the "washplans" configurable item for the organisation code in the
     * string resources, then fills the plan list with prices and any preselection.
     */
    private void callGETWLMWashPlans() {
        Retrofit retrofit = APIFactoryWLM.getRetrofitClientWLM(UpdateWashPlan.this);
        EndPointInterfaceWLM endPointInterface = retrofit.create(EndPointInterfaceWLM.class);
        Call<ResponseBody> call = endPointInterface
                .getConfigurableItemById(getResources().getString(R.string.api_organisation_code)
                        , "washplans");
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    if (response.code() == 200) {
                        try {
                            // Cleared first, so a repeated load replaces the plans rather than
                            // appending to them.
                            listOfPassPlanFromWLM.clear();
                            // The body must be a JSON array; anything else throws a JSONException,
                            // and the catch below hides the progress bar.
                            String data = new JSONArray
                                    (HelperMethods.responseYesSuccessful(response)).toString();
                            // Guards against the text "null" or empty text before the array is
                            // parsed again.
                            if (!data.equals("null") && !data.equals("")) {
                                JSONArray jsonArray = new JSONArray(data);
                                PlanModel planModel;
                                String slotNumber;
                                String item;
                                String title;
                                String description;
                                String notes;
                                String freeWash;
                                String amount;
                                String giftPassURL;
                                String planType;

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    // Every element must have all the keys read here. getString
                                    // throws on a missing key, and the whole refresh then stops in
                                    // the catch.
                                    item = jsonArray.getJSONObject(i).getString("Item");
                                    slotNumber = jsonArray.getJSONObject(i).getString("SlotNumber");
                                    title = jsonArray.getJSONObject(i).getString("Title");
                                    description = jsonArray.getJSONObject(i).getString("Description");
                                    notes = jsonArray.getJSONObject(i).getString("Notes");
                                    giftPassURL = jsonArray.getJSONObject(i).getString("GiftPassURL");
                                    freeWash = jsonArray.getJSONObject(i).getString("FreeWash");
                                    // The real amount is filled in below from the DRB items
                                    amount = "0";
                                    planType = jsonArray.getJSONObject(i).getString("PlanType");
                                    // Each plan starts unselected.
                                    planModel = new PlanModel(item, slotNumber, title,
                                            description, notes, amount, giftPassURL, false,
                                            freeWash, planType);
                                    listOfPassPlanFromWLM.add(planModel);
                                }

                                // Sets each plan's amount from the first DRB item with the same
                                // slot number. Example: a plan with slot "3", given items with
                                // slots "1" (amount "10") and "3" (amount "25"), gets "25". A slot
                                // with no matching item keeps "0".
                                for (int i = 0; i < listOfPassPlanFromWLM.size(); i++) {
                                    String sn = listOfPassPlanFromWLM.get(i).getSlotNumber();
                                    for (int j = 0; j < listOfItemsFromDRB.size(); j++) {
                                        if (listOfItemsFromDRB.get(j).getSlotNumber().equals(sn)) {
                                            listOfPassPlanFromWLM.get(i).setAmount(listOfItemsFromDRB.get(j).getAmount());
                                            break;
                                        }
                                    }
                                }

                                // Marks as selected every plan whose slot number equals the
                                // caller's plan. With no plan passed in, none is preselected.
                                for (int i = 0; i < listOfPassPlanFromWLM.size(); i++) {
                                    if (planModelCameFromIntent != null) {
                                        if (listOfPassPlanFromWLM.get(i).getSlotNumber().equals(planModelCameFromIntent.getSlotNumber())) {
                                            listOfPassPlanFromWLM.get(i).setSelected(true);
                                        }
                                    }
                                }
                            }
                            // Called once after all changes, including when the array was empty.
                            planAdapter.notifyDataSetChanged();
                            CustomProgressBar.hideProgressBar();
                            // The empty message depends on the final list size, so it also appears
                            // when the array had no elements.
                            if (listOfPassPlanFromWLM.size() == 0) {
                                noItemsFound.setVisibility(View.VISIBLE);
                            } else {
                                noItemsFound.setVisibility(View.GONE);
                            }
                        } catch (JSONException e) {
                            CustomProgressBar.hideProgressBar();
                            e.printStackTrace();
                        }
                    }
                } else if (!response.isSuccessful()) {
                    CustomProgressBar.hideProgressBar();
                    try {
                        HelperMethods.responseNotSuccessful(response, UpdateWashPlan.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(UpdateWashPlan.this, HTTPKeys.RETROFIT_FAILURE);
            }
        });
    }

    /**
     * Sync success callback. It hides the progress bar from getPlanFromLocal and, when the sync
     * changed records, rebuilds listOfSales from them; with no changes, the locally read list is
     * kept.
     */
    @Override
    public void getDataSetAndRecord(Dataset dataset, final List<Record> updatedRecords) {
        // Posting through runOnUiThread makes the view changes run on the main thread, whatever
        // thread delivers the callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CustomProgressBar.hideProgressBar();

                if (updatedRecords.size() > 0) {
                    getPlanFromRemote(updatedRecords);
                } else {
                    getDataAfterSync();
                }
            }
        });
    }

    /**
     * Sync failure callback; the failure itself is not shown to the user.
     */
    @Override
    public void failure(DataStorageException dse) {
        // Without a sync the panels are chosen from the sales read from the local dataset.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CustomProgressBar.hideProgressBar();
                getDataAfterSync();
            }
        });
    }

    /**
     * Chooses the panel. The three change flows in comingFOR always get the plan list. Otherwise,
     * an empty listOfSales gets the list, and a first sale of a known plan type gets a message
     * instead, except a deactivated pass plan whose expiry has passed.
     */
    public void getDataAfterSync() {
        // The switch, change-my-pass-plan and upgrade flows skip the purchase checks here; those
        // checks happen on Next instead.
        if (comingFOR.equals(IntentKeys.SWITCH_PLAN.getKey())) {
            parentViewPassPlan.setVisibility(View.VISIBLE);
            alreadyPurchased.setVisibility(View.GONE);
            initViews();
        } else if (comingFOR.equals(IntentKeys.CHANGE_MY_PASS_PLAN.getKey())) {
            parentViewPassPlan.setVisibility(View.VISIBLE);
            alreadyPurchased.setVisibility(View.GONE);
            initViews();
        } else if (comingFOR.equals(IntentKeys.UPGRADE_CLUB_PLAN.getKey())) {
            parentViewPassPlan.setVisibility(View.VISIBLE);
            alreadyPurchased.setVisibility(View.GONE);
            initViews();
        } else if (listOfSales.size() == 0) {
            showFreshListings();
        } else if (listOfSales.size() > 0) {
            // Only the first sale's plan type and status are read. A plan type that matches none
            // of the three keys leaves both panels hidden.
            if (listOfSales.get(0).getPlan_type().
                    equals(IntentKeys.CLUB_PLAN_ZERO.getKey())) {
                showViewForAlreadyPurchased();
                alreadyPurchased.setText(getResources().
                        getString(R.string.already_have_active_club_plan));
            } else if (listOfSales.get(0).getPlan_type().
                    equals(IntentKeys.CLUB_PLAN.getKey())) {
                showViewForAlreadyPurchased();
                alreadyPurchased.setText(getResources().
                        getString(R.string.already_have_active_club_plan));
            } else if (listOfSales.get(0).getPlan_type().
                    equals(IntentKeys.PASS_PLAN.getKey())) {
                // A pass plan that is not deactivated counts as active, whatever its expiry.
                if (listOfSales.get(0).getPlan_status().
                        equals("PLAN_STATUS_DE_ACTIVATED")) {
                    // The helper compares the plan's UTC expiry with the current time and returns
                    // one of the status strings tested below.
                    String expiryDate = HelperMethods.
                            compareUTCDateFromCurrent(listOfSales.get(0).getPlan_exp());

                    // An expired, deactivated pass plan has every record removed from the local
                    // CUSTOMER_PLAN dataset and from listOfSales before the fresh list is shown.
                    if (expiryDate.equals("EXPIRY_DATE_IS_PASSED")) {
                        Dataset dataset = CognitoSyncClientManager.getInstance()
                                .openOrCreateDataset(DRBDataSet.CUSTOMER_PLAN.getKey());
                        List<Record> records = dataset.getAllRecords();
                        for (int i = 0; i < records.size(); i++) {
                            Record record = records.get(i);
                            dataset.remove(record.getKey());
                        }
                        // Clearing listOfSales means the Next handler later treats the customer as
                        // having no current plan.
                        listOfSales.clear();
                        showFreshListings();
                    } else if (expiryDate.equals("EXPIRY_DATE_IS_EQUAL")) {
                        showViewForAlreadyPurchased();
                        alreadyPurchased.setText(getResources().
                                getString(R.string.already_have_active_pass_plan));
                    } else if (expiryDate.equals("EXPIRY_DATE_IS_VALID")) {
                        showViewForAlreadyPurchased();
                        alreadyPurchased.setText(getResources().
                                getString(R.string.already_have_active_pass_plan));
                    } else {
                        showViewForAlreadyPurchased();
                        alreadyPurchased.setText(getResources().
                                getString(R.string.already_have_active_pass_plan));
                    }
                } else {
                    showViewForAlreadyPurchased();
                    alreadyPurchased.setText(getResources().
                            getString(R.string.already_have_active_pass_plan));
                }
            }
        }
    }

    /**
     * Shows the stored monthly pass plan and club plan texts in one dialog, separated by a blank
     * line.
     */
    private void showInfo() {
        final Dialog dialog = new Dialog(UpdateWashPlan.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog cannot be dismissed with back or an outside tap; only the close icon
        // dismisses it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_terms_signup);
        TextView termsHeader = dialog.findViewById(R.id.terms_header);
        termsHeader.setText(getResources().getString(R.string.wash_plan));
        termsHeader.setVisibility(View.VISIBLE);
        TextView termAndId = dialog.findViewById(R.id.terms_text);
        termAndId.setText(DRBRememberMePreference.getInstance(UpdateWashPlan.this).
                getValue(PreferenceKeys.MONTHLY_PASS_PLANS) + "\n\n" +
                DRBRememberMePreference.getInstance(UpdateWashPlan.this).
                        getValue(PreferenceKeys.CLUB_PLANS));
        ImageView close = dialog.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * One listener serves the Next button, the info icon and the toolbar's home and back icons,
     * told apart by view id.
     */
    View.OnClickListener listenersForTheScreen = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.next_button:
                    int selectedPlan = 0;
                    Intent intent = new Intent();
                    // Counts the selected plans. selectedPlanModel and the PLAN_DETAIL extra end
                    // up holding the last selected plan in list order.
                    for (int i = 0; i < listOfPassPlanFromWLM.size(); i++) {
                        if (listOfPassPlanFromWLM.get(i).isSelected()) {
                            selectedPlan++;
                            selectedPlanModel = listOfPassPlanFromWLM.get(i);
                            intent.putExtra(IntentKeys.PLAN_DETAIL.getKey(), selectedPlanModel);

                            // When a flow key came in, it is replaced by PASS_PLAN or CLUB_PLAN,
                            // depending on whether the plan type is exactly "Pass Plan". An empty
                            // key stays empty.
                            if (!comingFOR.equals("")) {
                                if (selectedPlanModel.getPlanType().equals("Pass Plan")) {
                                    comingFOR = IntentKeys.PASS_PLAN.getKey();
                                } else {
                                    comingFOR = IntentKeys.CLUB_PLAN.getKey();
                                }
                            }
                        }
                    }
                    // From here on, every path that accepts the choice sets RES_CODE_FOR_EDIT_PLAN
                    // with this intent and then finishes.
                    if (selectedPlan > 0) {
                        // A customer with a current plan goes down the switch path for a pass plan
                        // or the upgrade path for a club plan, and that key is also written to the
                        // result. Without a current plan, the key worked out above goes into the
                        // result as it is.
                        if (listOfSales.size() > 0) {
                            if (selectedPlanModel.getPlanType().equals("Pass Plan")) {
                                comingFOR = IntentKeys.SWITCH_PLAN.getKey();
                                intent.putExtra(IntentKeys.COMING_FOR.getKey(),
                                        IntentKeys.SWITCH_PLAN.getKey());
                            } else {
                                comingFOR = IntentKeys.UPGRADE_CLUB_PLAN.getKey();
                                intent.putExtra(IntentKeys.COMING_FOR.getKey(),
                                        IntentKeys.UPGRADE_CLUB_PLAN.getKey());
                            }
                        } else {
                            intent.putExtra(IntentKeys.COMING_FOR.getKey(), comingFOR);
                        }
                        if (comingFOR.equals(IntentKeys.CLUB_PLAN_ZERO.getKey())) {
                            // Only the exact string "0" counts as free. A free plan returns at
                            // once, while a priced plan needs the user's confirmation first; an
                            // amount such as "0.00" takes the confirmation path.
                            if (selectedPlanModel.getAmount().equals("0")) {
                                setResult(Constants.RES_CODE_FOR_EDIT_PLAN, intent);
                                finish();
                            } else {
                                DialogConstant.showDialogForAskQuestion(UpdateWashPlan.this,
                                        getResources().getString(R.string.title_dialog_alert_validation),
                                        getResources().getString(R.string.message_moving_free_to_paid_plan),
                                        getResources().getString(R.string.button_ok),
                                        getResources().getString(R.string.button_cancel),
                                        new DialogConstant.OnAskQuestionListener() {
                                            @Override
                                            public void onAccepted() {
                                                setResult(Constants.RES_CODE_FOR_EDIT_PLAN, intent);
                                                finish();
                                            }

                                            // Declining leaves the screen open with the selection
                                            // unchanged.
                                            @Override
                                            public void onDeclined() {

                                            }
                                        });
                            }
                        } else if (comingFOR.equals(IntentKeys.CLUB_PLAN.getKey())) {
                            // Choosing a free plan here asks for confirmation before returning; a
                            // priced plan returns at once.
                            if (selectedPlanModel.getAmount().equals("0")) {
                                DialogConstant.showDialogForAskQuestion(UpdateWashPlan.this,
                                        getResources().getString(R.string.title_dialog_alert_validation),
                                        getResources().getString(R.string.message_moving_paid_to_free_plan),
                                        getResources().getString(R.string.button_ok),
                                        getResources().getString(R.string.button_cancel),
                                        new DialogConstant.OnAskQuestionListener() {
                                            @Override
                                            public void onAccepted() {
                                                setResult(Constants.RES_CODE_FOR_EDIT_PLAN, intent);
                                                finish();
                                            }

                                            @Override
                                            public void onDeclined() {

                                            }
                                        });
                            } else {
                                setResult(Constants.RES_CODE_FOR_EDIT_PLAN, intent);
                                finish();
                            }
                        } else if (comingFOR.equals(IntentKeys.PASS_PLAN.getKey())) {
                            setResult(Constants.RES_CODE_FOR_EDIT_PLAN, intent);
                            finish();
                        } else if (comingFOR.equals(IntentKeys.UPGRADE_CLUB_PLAN.getKey())) {
                            // The upgrade is refused when the selected plan has the same slot as
                            // the first sale, or when it costs less than that sale's price. An
                            // empty slot on the sale skips both checks.
                            try {
                                String slotNo = listOfSales.get(0).getSlot_number();
                                if (!listOfSales.get(0).getSlot_number().equals("")) {
                                    if (slotNo.equals(selectedPlanModel.getSlotNumber())) {
                                        DialogConstant.showValidationMessage(UpdateWashPlan.this,
                                                getResources().getString(R.string.message_already_purchased), false);
                                    } else {
                                        double amount;
                                        try {
                                            // A sale price that cannot be parsed counts as 0,
                                            // which lets any upgrade pass the price check.
                                            amount = Double.parseDouble(listOfSales.get(0).getSale_price());
                                        } catch (Exception e) {
                                            amount = 0;
                                        }
                                        // Example: a sale price of "30" against a plan amount of
                                        // "25" gives 30 > 25, so the upgrade is refused; an amount
                                        // of "30" is equal and goes through.
                                        if (amount > Double.parseDouble(selectedPlanModel.getAmount())) {
                                            DialogConstant.showValidationMessage(UpdateWashPlan.this,
                                                    getResources().getString(R.string.club_plan_small_upgrade_plan), false);

                                        } else {
                                            setResult(Constants.RES_CODE_FOR_EDIT_PLAN, intent);
                                            finish();
                                        }
                                    }
                                } else {
                                    setResult(Constants.RES_CODE_FOR_EDIT_PLAN, intent);
                                    finish();
                                }
                            } catch (Exception e) {
                                Log.e("DRB", e.toString());
                            }
                        } else if (comingFOR.equals(IntentKeys.SWITCH_PLAN.getKey())) {
                            // The switch path refuses only a plan in the same slot as the first
                            // sale; no price check applies.
                            try {
                                String slotNo = listOfSales.get(0).getSlot_number();
                                if (!listOfSales.get(0).getSlot_number().equals("")) {
                                    if (slotNo.equals(selectedPlanModel.getSlotNumber())) {
                                        DialogConstant.showValidationMessage(UpdateWashPlan.this,
                                                getResources().getString(R.string.message_already_purchased), false);
                                    } else {
                                        setResult(Constants.RES_CODE_FOR_EDIT_PLAN, intent);
                                        finish();
                                    }
                                } else {
                                    setResult(Constants.RES_CODE_FOR_EDIT_PLAN, intent);
                                    finish();
                                }
                            } catch (Exception e) {
                                Log.e("DRB", e.toString());
                            }
                        } else if (comingFOR.equals(IntentKeys.CHANGE_MY_PASS_PLAN.getKey())) {
                            String slotNo = listOfSales.get(0).getSlot_number();
                            if (listOfSales != null) {
                                if (listOfSales.size() > 0) {
                                    // A plan in the same slot as the first sale is refused with
                                    // the already-purchased message.
                                    if (selectedPlanModel.getSlotNumber().equals(slotNo)) {
                                        DialogConstant.showValidationMessage(UpdateWashPlan.this,
                                                getResources().getString(R.string.message_already_purchased));
                                    } else {
                                        setResult(Constants.RES_CODE_FOR_EDIT_PLAN, intent);
                                        finish();
                                    }
                                } else {
                                    setResult(Constants.RES_CODE_FOR_EDIT_PLAN, intent);
                                    finish();
                                }
                            } else {
                                setResult(Constants.RES_CODE_FOR_EDIT_PLAN, intent);
                                finish();
                            }
                        } else {
                            setResult(Constants.RES_CODE_FOR_EDIT_PLAN, intent);
                            finish();
                        }
                    } else {
                        DialogConstant.showValidationMessage(UpdateWashPlan.this,
                                getResources().getString(R.string.select_pass_plan), false);
                    }
                    break;
                case R.id.infoPlan:
                    showInfo();
                    break;
                // Goes to the menu screen through the shared utility.
                case R.id.image_view_home:
                    ActivityUtils.getInstance().moveToMenuScreen(UpdateWashPlan.this);
                    break;
                // Back closes without setResult, so the caller gets the default cancelled result.
                case R.id.image_view_back:
                    finish();
                    break;
                default:
                    break;

            }
        }
    };
}
