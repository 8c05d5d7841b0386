/*
 * Shows the wallet fund plans as a selectable list and returns the plan the user picks to the
 * calling screen. onCreate reads customer values from preferences and the plan from the intent,
 * then binds the views and, when online, chains two requests: first the DRB item list, then the
 * WLM wallet plans. Each plan's amount is filled from the item with the same slot number, and
 * plans matching the intent's plan are preselected. A card tap leaves at most the tapped plan
 * selected, and confirm hands the selected plan back as the activity result. The progress bar
 * shown before the first request is hidden at the end of the chain or on any error path.
 */
package com.zensarel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensarel.R;
import com.zensarel.adapter.PlanAdapter;
import com.zensarel.data.ItemModel;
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
import com.zensarel.webservice.APIFactoryWLM;
import com.zensarel.webservice.EndPointInterfaceDRB;
import com.zensarel.webservice.EndPointInterfaceWLM;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class UpdateFunds extends AppCompatActivity {

    private RecyclerView recyclerViewUpdateFunds;
    private TextView buttonConfirm, noItemsFound, walletBalance;
    private Toolbar toolBar;
    private ImageView moveToHome, moveBack;
    private PlanAdapter planAdapter;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Backing list of the PlanAdapter, created once in initViews and only changed in place
     * (cleared, refilled, flags toggled), so the adapter keeps the same reference; every change
     * must be followed by notifyDataSetChanged.
     */
    private ArrayList<PlanModel> listOfPlanFromWLM;
    /**
     * Filled by the items request before the plans request is sent, and read only to price plans
     * by slot number.
     */
    private ArrayList<ItemModel> listOfItemsFromDRB;
    /**
     * Plan passed in by the caller, or null when absent, in which case no plan is preselected.
     */
    private PlanModel planModelCameFromIntent;
    private String comingFor;
    /**
     * Raised by one for each selected plan on confirm; a value above zero means a result can be
     * returned.
     */
    private int count;
    /**
     * All start empty; the customer values are replaced from preferences in onCreate and the
     * balance in initViews.
     */
    private String currentBalance = "", customerID = "", customerCode = "", customerLastName = "";

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so its font handling applies to this activity's
        // inflated views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_funds);

        //Get customer id, code and last name from preference
        getCustomerPreference();

        // Must run before initViews, which starts the request chain whose plan callback reads
        // planModelCameFromIntent.
        getValuesFromIntent();

        initViews();
    }

    /**
     * Only ADD_FUNDS sets comingFor; any other COMING_FOR value leaves it null. The plan extra is
     * read whenever COMING_FOR is present, and getParcelable yields null if PLAN_DETAIL is
     * missing.
     */
    public void getValuesFromIntent() {
        if (getIntent() != null && getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()) != null) {
            if (getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()).equals(IntentKeys.ADD_FUNDS.getKey())) {
                comingFor = IntentKeys.ADD_FUNDS.getKey();
            }
            planModelCameFromIntent = getIntent().getExtras().getParcelable(IntentKeys.PLAN_DETAIL.getKey());
        }
    }

    //Get customer id, code and last name from preference
    private void getCustomerPreference() {
        // Each value comes from the DRBPreference singleton bound to this activity.
        customerID = DRBPreference.getInstance(UpdateFunds.this).getValue(PreferenceKeys.CUSTOMER_ID_KEY);
        customerCode = DRBPreference.getInstance(UpdateFunds.this).getValue(PreferenceKeys.CUSTOMER_CODE_KEY);
        customerLastName = DRBPreference.getInstance(UpdateFunds.this).getValue(PreferenceKeys.CUSTOMER_LAST_NAME);
    }

    private void initViews() {
        toolBar = findViewById(R.id.common_tool_bar);
        //Get a ref of home
        moveToHome = toolBar.findViewById(R.id.image_view_home);
        //Attach a listener
        moveToHome.setOnClickListener(listenersForTheScreen);
        //Get a ref of back button on toolbar
        moveBack = toolBar.findViewById(R.id.image_view_back);
        //attach listener
        moveBack.setOnClickListener(listenersForTheScreen);

        buttonConfirm = findViewById(R.id.button_confirm);
        //attach listener
        buttonConfirm.setOnClickListener(listenersForTheScreen);

        // Created before the adapter so the adapter and both network callbacks share this one
        // instance.
        listOfPlanFromWLM = new ArrayList<>();
        recyclerViewUpdateFunds = findViewById(R.id.recycler_view_update_funds);
        linearLayoutManager = new LinearLayoutManager(this);
        recyclerViewUpdateFunds.setLayoutManager(linearLayoutManager);
        recyclerViewUpdateFunds.setItemAnimator(new DefaultItemAnimator());
        // Tells RecyclerView that content changes do not alter its own size, so it can skip
        // re-measuring itself.
        recyclerViewUpdateFunds.setHasFixedSize(true);

        noItemsFound = findViewById(R.id.no_items_found);
        walletBalance = findViewById(R.id.wallet_balance);

        currentBalance = DRBPreference.getInstance(UpdateFunds.this).getValue(PreferenceKeys.WALLET_CURR_BALANCE);
        // An empty stored balance shows "$0.00"; otherwise the stored string goes through
        // HelperMethods.formatPrice and is given a "$" prefix.
        if(currentBalance.equals("")){
            walletBalance.setText("$0.00");
        }else {
            walletBalance.setText("$"+HelperMethods.formatPrice(currentBalance));
        }

        planAdapter = new PlanAdapter(this, listOfPlanFromWLM);
        recyclerViewUpdateFunds.setAdapter(planAdapter);

        planAdapter.setOnCardItemClickListener(new PlanAdapter.CustomItemClickListener() {
            @Override
            public void onCardItemClick(View view, int position) {
                // Single-choice toggle: with plans 0, 1, 2 and plan 1 selected, tapping 2 clears 1
                // and selects 2; tapping 2 again clears it, leaving none selected.
                for (int i = 0; i < listOfPlanFromWLM.size(); i++) {
                    if (i == position) {
                        if (listOfPlanFromWLM.get(position).isSelected()) {
                            listOfPlanFromWLM.get(position).setSelected(false);
                        } else if (!listOfPlanFromWLM.get(position).isSelected()) {
                            listOfPlanFromWLM.get(position).setSelected(true);
                        }
                    } else {
                        listOfPlanFromWLM.get(i).setSelected(false);
                    }
                }
                // Refreshes the whole list because a tap can change two rows, the old and the new
                // selection.
                planAdapter.notifyDataSetChanged();
            }
        });

        // With no connection no request is made, so the list stays empty and no message is shown
        // here.
        if (CheckInternet.isInternetOn(this)) {
            callGETItemsAPI();
        }
    }

    View.OnClickListener listenersForTheScreen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.image_view_home:
                    //move to home
                    ActivityUtils.getInstance().moveToMenuScreen(UpdateFunds.this);
                    break;
                case R.id.image_view_back:
                    finish();
                    break;
                case R.id.button_confirm:
                    Intent data = new Intent();
                    // Every selected plan is written under the same PLAN_DETAIL key, so when
                    // preselection has marked several plans the last selected one in list order is
                    // the one returned.
                    for (int i = 0; i < listOfPlanFromWLM.size(); i++) {
                        if (listOfPlanFromWLM.get(i).isSelected()) {
                            count = count + 1;
                            PlanModel planModel = listOfPlanFromWLM.get(i);
                            data.putExtra(IntentKeys.PLAN_DETAIL.getKey(), planModel);
                        }
                    }
                    if (count > 0) {
                        // The caller must check for Constants.RES_CODE_FOR_EDIT_PLAN rather than
                        // RESULT_OK to read the chosen plan.
                        setResult(Constants.RES_CODE_FOR_EDIT_PLAN, data);
                        finish();
                    } else {
                        DialogConstant.showValidationMessage(UpdateFunds.this, getResources().getString(R.string.select_fund));
                    }
                    break;
            }
        }
    };

    //Call get all the items
    private void callGETItemsAPI() {
        // The bar stays up through both requests; it is hidden in the plans callback or on an
        // error path.
        CustomProgressBar.showProgressBar(UpdateFunds.this, false);
        // The DRB client is given the method, the items path appended to the environment string
        // from resources, and a null body.
        Retrofit retrofit = APIFactoryDRB.getRetrofitClientDRB(
                UpdateFunds.this, "GET",
                getResources().getString(R.string.site_watch_api_environment) + "/items",
                null);
        EndPointInterfaceDRB endPointInterface = retrofit.create(EndPointInterfaceDRB.class);
        Call<ResponseBody> call = endPointInterface.getItems();
        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    if (response.code() == 200) {
                        try {
                            // The body must be a JSON object; a missing "Items" key leaves the
                            // item list empty and still moves on to the plans request, so every
                            // plan then keeps amount "0".
                            JSONObject jsonObject = new JSONObject(HelperMethods.responseYesSuccessful(response));
                            listOfItemsFromDRB = new ArrayList<>();
                            if (jsonObject.has("Items")) {
                                JSONArray itemsJsonArray = jsonObject.getJSONArray("Items");
                                ItemModel item;
                                for (int i = 0; i < itemsJsonArray.length(); i++) {
                                    item = new ItemModel();
                                    // Each item must carry all four keys, since getString throws
                                    // JSONException on a missing one and sends control to the
                                    // catch below.
                                    item.setAmount(itemsJsonArray.getJSONObject(i).getString("Amount"));
                                    item.setItemName(itemsJsonArray.getJSONObject(i).getString("ItemName"));
                                    item.setItemType(itemsJsonArray.getJSONObject(i).getString("ItemType"));
                                    item.setSlotNumber(itemsJsonArray.getJSONObject(i).getString("SlotNumber"));
                                    listOfItemsFromDRB.add(item);
                                }
                            }
                            //Call GET funds
                            callGETWLMAddFunds();
                        } catch (JSONException e) {
                            // Without the items no plan can be priced: the list stays empty.
                            CustomProgressBar.hideProgressBar();
                            noItemsFound.setVisibility(View.VISIBLE);
                            e.printStackTrace();
                        }
                    }
                } else if (!response.isSuccessful()) {
                    CustomProgressBar.hideProgressBar();
                    try {
                        // Reporting of the failed response is left to HelperMethods; any exception
                        // it throws is only logged.
                        HelperMethods.responseNotSuccessful(response, UpdateFunds.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                CustomProgressBar.hideProgressBar();
                // Reached on transport failures such as no connection or timeout, where there is
                // no HTTP response.
                DialogConstant.showErrorMessageHTTP(UpdateFunds.this, HTTPKeys.RETROFIT_FAILURE);
            }
        });
    }

    private void callGETWLMAddFunds() {
        // Unlike the DRB client, this one takes only the context; the organisation code from
        // resources and the type "wallet" select the configurable items.
        Retrofit retrofit = APIFactoryWLM.getRetrofitClientWLM(UpdateFunds.this);
        EndPointInterfaceWLM endPointInterface = retrofit.create(EndPointInterfaceWLM.class);
        String organisationCode = getResources().getString(R.string.api_organisation_code);
        String type = "wallet";
        Call<ResponseBody> call = endPointInterface.getConfigurableItemById(organisationCode, type);
        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    if (response.code() == 200) {
                        try {
                            // Cleared first so a repeated response replaces the plans rather than
                            // appending to them.
                            listOfPlanFromWLM.clear();
                            // The body must be a JSON array; any other shape throws JSONException
                            // into the catch below.
                            JSONArray jsonArray = new JSONArray(HelperMethods.responseYesSuccessful(response));
                            String strResponse = jsonArray.toString();
                            if (!strResponse.equals("null") && !strResponse.equals("")) {
                                JSONArray jsonArrayWithData = new JSONArray(strResponse);
                                for (int i = 0; i < jsonArrayWithData.length(); i++) {
                                    // Each plan object must carry all seven keys; plans start with
                                    // amount "0" and unselected until priced and matched below.
                                    String item = jsonArrayWithData.getJSONObject(i).getString("Item");
                                    String slotNumber = jsonArrayWithData.getJSONObject(i).getString("SlotNumber");
                                    String title = jsonArrayWithData.getJSONObject(i).getString("Title");
                                    String description = jsonArrayWithData.getJSONObject(i).getString("Description");
                                    String notes = jsonArrayWithData.getJSONObject(i).getString("Notes");
                                    String giftPassURL = jsonArrayWithData.getJSONObject(i).getString("GiftPassURL");
                                    //get Free wash value from json
                                    String freeWash = jsonArrayWithData.getJSONObject(i).getString("FreeWash");
                                    PlanModel planModel = new PlanModel(item, slotNumber, title, description, notes, "0", giftPassURL, false,freeWash);
                                    listOfPlanFromWLM.add(planModel);
                                }
                                // Prices plans by slot: for plan slot "3" and items with slots "1"
                                // then "3", the second item's amount is copied and the search
                                // stops at that first match; a plan whose slot has no item keeps
                                // "0". Work is plans times items.
                                for (int i = 0; i < listOfPlanFromWLM.size(); i++) {
                                    String localSlotNumber = listOfPlanFromWLM.get(i).getSlotNumber();
                                    for (int j = 0; j < listOfItemsFromDRB.size(); j++) {
                                        if (listOfItemsFromDRB.get(j).getSlotNumber().equals(localSlotNumber)) {
                                            listOfPlanFromWLM.get(i).setAmount(listOfItemsFromDRB.get(j).getAmount());
                                            break;
                                        }
                                    }
                                }
                                if (listOfPlanFromWLM.size() > 0 && planModelCameFromIntent != null) {
                                    for (int i = 0; i < listOfPlanFromWLM.size(); i++) {
                                        // Preselects the plan the caller passed in, if any, matched
                                        // by slot number. Every plan that shares that slot is marked
                                        // selected.
                                        if (listOfPlanFromWLM.get(i).getSlotNumber().equals(planModelCameFromIntent.getSlotNumber())) {
                                            listOfPlanFromWLM.get(i).setSelected(true);
                                        }
                                    }
                                }
                            }
                            // Refreshes once after all parsing, pricing and preselection, then
                            // hides the bar and shows the empty view only when no plan was read.
                            planAdapter.notifyDataSetChanged();
                            CustomProgressBar.hideProgressBar();
                            if (listOfPlanFromWLM.size() == 0) {
                                noItemsFound.setVisibility(View.VISIBLE);
                            } else {
                                noItemsFound.setVisibility(View.GONE);
                            }
                        } catch (JSONException e) {
                            // Plans read before the bad one are not priced yet, so none is shown.
                            listOfPlanFromWLM.clear();
                            planAdapter.notifyDataSetChanged();
                            noItemsFound.setVisibility(View.VISIBLE);
                            CustomProgressBar.hideProgressBar();
                            e.printStackTrace();
                        }
                    }
                } else if (!response.isSuccessful()) {
                    CustomProgressBar.hideProgressBar();
                    try {
                        // Same handling as the items request: HelperMethods reports the failed
                        // response and any exception it throws is only logged.
                        HelperMethods.responseNotSuccessful(response, UpdateFunds.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Ends the chain on transport failure; plans already in the list from an earlier
                // response stay shown.
                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(UpdateFunds.this, HTTPKeys.RETROFIT_FAILURE);
            }
        });
    }

}
