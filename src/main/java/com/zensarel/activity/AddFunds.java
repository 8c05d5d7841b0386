/*
 * Lists the fund plans a customer can buy and passes the chosen one on to card entry. Two requests
 * are chained: the first loads items with amounts per slot number, and only after it has been
 * parsed does the second load the wallet plans. Each plan then takes its amount from the item with
 * the same slot number. Both requests share one progress loader, which is hidden when the second
 * request ends or when either one fails. Tapping a card toggles it and clears all others, so at
 * most one plan is selected. Next checks the connection and a selection, then opens the
 * card-details screen with the plan and the ADD_FUNDS flow marker.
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
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class AddFunds extends AppCompatActivity {

    private Toolbar toolBar;
    private ImageView moveToHome, moveBack;
    /**
     * This is the same list instance the adapter wraps, so it is cleared and filled in place and
     * must not be reassigned.
     */
    private ArrayList<PlanModel> listOfPassPlanFromWLM;
    /**
     * Null until the first items response is parsed, and rebuilt on every response. The plan
     * matching reads it, which is why the wallet request starts only after it is set.
     */
    private ArrayList<ItemModel> listOfItemsFromDRB;
    private TextView headerTitle, walletBalance, nextButton, noItemsFound;
    private RecyclerView recyclerViewAddFunds;
    private LinearLayoutManager linearLayoutManager;
    private PlanAdapter planAdapter;
    private double walletBalanceDouble;
    private String currentBalance = "", customerID = "", customerCode = "", customerLastName = "";

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_funds);

        // Preferences are read before initViews, so the fields are set before any request is made.
        getCustomerPreference();
        initViews();
    }

    private void getCustomerPreference() {
        //Fetch the customer's ID from the DRB preference
        customerID = DRBPreference.getInstance(AddFunds.this).getValue(PreferenceKeys.CUSTOMER_ID_KEY);

        customerCode = DRBPreference.getInstance(AddFunds.this).getValue(PreferenceKeys.CUSTOMER_CODE_KEY);

        customerLastName = DRBPreference.getInstance(AddFunds.this).getValue(PreferenceKeys.CUSTOMER_LAST_NAME);
    }

    private void initViews() {
        // Created before the adapter at the construction below, which wraps this list.
        listOfPassPlanFromWLM = new ArrayList<>();

        toolBar = (Toolbar) findViewById(R.id.common_tool_bar);

        moveToHome = (ImageView) toolBar.findViewById(R.id.image_view_home);
        moveToHome.setOnClickListener(listenersForTheScreen);

        moveBack = (ImageView) toolBar.findViewById(R.id.image_view_back);
        moveBack.setOnClickListener(listenersForTheScreen);

        headerTitle = (TextView) toolBar.findViewById(R.id.header_title);
        headerTitle.setText(getResources().getString(R.string.tool_bar_header_add_funds));

        noItemsFound = (TextView) findViewById(R.id.no_items_found);

        recyclerViewAddFunds = (RecyclerView) findViewById(R.id.recycler_view_add_funds);
        linearLayoutManager = new LinearLayoutManager(AddFunds.this);
        recyclerViewAddFunds.setLayoutManager(linearLayoutManager);
        recyclerViewAddFunds.setItemAnimator(new DefaultItemAnimator());
        // Changes to the adapter's content are declared not to change the RecyclerView's own size.
        recyclerViewAddFunds.setHasFixedSize(true);

        nextButton = (TextView) findViewById(R.id.next_button);
        nextButton.setOnClickListener(listenersForTheScreen);


        walletBalance = (TextView) findViewById(R.id.wallet_balance);

        currentBalance = DRBPreference.getInstance(AddFunds.this).getValue(PreferenceKeys.WALLET_CURR_BALANCE);
        // An empty stored balance shows "$0.00". Otherwise the value must be numeric text, such as
        // "12.5", which is formatted for display and parsed into walletBalanceDouble.
        if (currentBalance.equals("")) {
            walletBalance.setText("$0.00");
            walletBalanceDouble = 0.0;
        } else {
            walletBalance.setText("$" + HelperMethods.formatPrice(currentBalance));
            walletBalanceDouble = Double.parseDouble(currentBalance);
        }


        planAdapter = new PlanAdapter(AddFunds.this, listOfPassPlanFromWLM);
        recyclerViewAddFunds.setAdapter(planAdapter);

        planAdapter.setOnCardItemClickListener(new PlanAdapter.CustomItemClickListener() {
            @Override
            public void onCardItemClick(View v, int position) {
                // The tapped card is toggled and every other card is cleared. Example: with plan 0
                // selected, tapping plan 2 clears 0 and selects 2; tapping 2 again leaves nothing
                // selected.
                for (int i = 0; i < listOfPassPlanFromWLM.size(); i++) {
                    if (i == position) {
                        if (listOfPassPlanFromWLM.get(position).isSelected()) {
                            listOfPassPlanFromWLM.get(position).setSelected(false);
                        } else if (!listOfPassPlanFromWLM.get(position).isSelected()) {
                            listOfPassPlanFromWLM.get(position).setSelected(true);
                        }
                    } else {
                        listOfPassPlanFromWLM.get(i).setSelected(false);
                    }
                }
                // A full refresh is used because up to two rows change on each tap.
                planAdapter.notifyDataSetChanged();
            }
        });


        // The request starts only after the views and adapter exist, because its callbacks update
        // them. Offline, the list stays empty.
        if (CheckInternet.isInternetOn(AddFunds.this)) {
            callGETItemsAPI();
        } else {
            DialogConstant.showInternetNotWorking(AddFunds.this);
        }
    }

    View.OnClickListener listenersForTheScreen = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.image_view_home:
                    ActivityUtils.getInstance().moveToMenuScreen(AddFunds.this);
                    break;

                case R.id.image_view_back:
                    finish();
                    break;

                case R.id.next_button:
                    // The connection is checked again at tap time, because it may have dropped
                    // since the list loaded.
                    if (CheckInternet.isInternetOn(AddFunds.this)) {
                        Intent enterCardDetails = new Intent(AddFunds.this, EnterCardDetails.class);
                        // The COMING_FOR extra carries the ADD_FUNDS key, so the next screen
                        // receives the flow it was opened from.
                        enterCardDetails.putExtra(IntentKeys.COMING_FOR.getKey(), IntentKeys.ADD_FUNDS.getKey());

                        // The plan extra is overwritten on each match, so the last selected plan
                        // wins. With single selection, there is only one.
                        int selectedCount = 0;
                        for (int i = 0; i < listOfPassPlanFromWLM.size(); i++) {
                            if (listOfPassPlanFromWLM.get(i).isSelected()) {
                                selectedCount = selectedCount + 1;
                                PlanModel planModel = listOfPassPlanFromWLM.get(i);
                                enterCardDetails.putExtra(IntentKeys.PLAN_DETAIL.getKey(), planModel);
                            }
                        }

                        // With nothing selected, a validation message is shown and the screen
                        // stays open.
                        if (selectedCount > 0) {
                            startActivity(enterCardDetails);
                        } else {
                            DialogConstant.showValidationMessage(AddFunds.this, getResources().getString(R.string.select_fund), false);
                        }
                    } else {
                        DialogConstant.showInternetNotWorking(AddFunds.this);
                    }
                    break;
            }
        }
    };

    // API Call: GET Items
    private void callGETItemsAPI() {
        // The loader shown here stays up through the chained wallet request. It is hidden only
        // when that request finishes, or on an error in either request.
        CustomProgressBar.showProgressBar(AddFunds.this, false);

        String url = getResources().getString(R.string.site_watch_api_environment) + "/items";
        // The factory receives the HTTP method, the full URL and a null body for this GET request.
        Retrofit retrofit = APIFactoryDRB.getRetrofitClientDRB(this, "GET", url, null);
        EndPointInterfaceDRB endPoint = retrofit.create(EndPointInterfaceDRB.class);

        final Call<ResponseBody> call = endPoint.getItems();

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // isSuccessful covers every 2xx status, but only 200 is parsed.
                if (response.isSuccessful()) {
                    if (response.code() == 200) {
                        try {
                            String responseBody = HelperMethods.responseYesSuccessful(response);

                            JSONObject jsonObject = new JSONObject(responseBody);

                            // A fresh list on every response means items from an earlier call
                            // never mix in.
                            listOfItemsFromDRB = new ArrayList<>();

                            // A response with no "Items" key leaves the list empty but still
                            // continues, so every plan then keeps an amount of "0".
                            if (jsonObject.has("Items")) {
                                JSONArray jsonArray = jsonObject.getJSONArray("Items");

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    ItemModel itemModel = new ItemModel();
                                    // If any item lacks one of these fields, getString throws
                                    // JSONException, and the wallet request below is never
                                    // started: the loader goes and the no-items label shows.
                                    itemModel.setAmount(jsonArray.getJSONObject(i).getString("Amount"));
                                    itemModel.setItemName(jsonArray.getJSONObject(i).getString("ItemName"));
                                    itemModel.setItemType(jsonArray.getJSONObject(i).getString("ItemType"));
                                    itemModel.setSlotNumber(jsonArray.getJSONObject(i).getString("SlotNumber"));

                                    listOfItemsFromDRB.add(itemModel);
                                }
                            }
                            // Started only once the item list is complete, because the plan
                            // matching reads it.
                            callGETFundsFromTheWLM();

                        } catch (JSONException e) {
                            CustomProgressBar.hideProgressBar();
                            noItemsFound.setVisibility(View.VISIBLE);
                            e.printStackTrace();
                        }
                    }
                } else if (!response.isSuccessful()) {
                    // For a non-2xx status, the loader is hidden and the response goes to the
                    // shared error handler; any exception there is only printed.
                    CustomProgressBar.hideProgressBar();
                    try {
                        HelperMethods.responseNotSuccessful(response, AddFunds.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Reached when no HTTP response arrives at all, for example on a transport
                // failure.
                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(AddFunds.this, HTTPKeys.RETROFIT_FAILURE);

            }
        });
    }

    private void callGETFundsFromTheWLM() {
        // Offline, the loader left over from the items request is hidden here before the
        // no-internet dialog is shown.
        if (CheckInternet.isInternetOn(AddFunds.this)) {
            //Creating an object of retrofit
            Retrofit retrofit = APIFactoryWLM.getRetrofitClientWLM(AddFunds.this);

            //Defining retrofit api service
            EndPointInterfaceWLM endPoint = retrofit.create(EndPointInterfaceWLM.class);

            // Requests the configurable items for the organisation code from resources, using the
            // "wallet" key.
            Call<ResponseBody> call = endPoint.getConfigurableItemById(
                    getResources().getString(R.string.api_organisation_code),
                    "wallet");


            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        //Success
                        if (response.code() == 200) {
                            try {
                                // Cleared first so that a repeated response cannot duplicate
                                // plans; the adapter keeps seeing the same list object.
                                listOfPassPlanFromWLM.clear();
                                String responseBody = HelperMethods.responseYesSuccessful(response);

                                // The body must parse as a JSON array; an object or other text
                                // throws JSONException and goes to the catch below.
                                String newResponseBody = new JSONArray(responseBody).toString();

                                if (newResponseBody.equals("null") || newResponseBody.equals("")) {
                                    //do nothing
                                } else {
                                    JSONArray dataArray = new JSONArray(newResponseBody);

                                    for (int i = 0; i < dataArray.length(); i++) {
                                        // Every entry must have all seven fields; a missing one
                                        // throws JSONException, and the catch then empties the
                                        // list.
                                        String item = dataArray.getJSONObject(i).getString("Item");
                                        String slotNumber = dataArray.getJSONObject(i).getString("SlotNumber");
                                        String title = dataArray.getJSONObject(i).getString("Title");
                                        String description = dataArray.getJSONObject(i).getString("Description");
                                        String notes = dataArray.getJSONObject(i).getString("Notes");
                                        // Each plan starts at "0" and keeps that amount unless an
                                        // item with the same slot number is found below.
                                        String zeroString = "0";
                                        String giftPassURL = dataArray.getJSONObject(i).getString("GiftPassURL");
                                        String freeWash = dataArray.getJSONObject(i).getString("FreeWash");

                                        // Plans start unselected, so the user must pick one before
                                        // Next proceeds.
                                        PlanModel planDetail = new PlanModel(item, slotNumber, title, description, notes, zeroString, giftPassURL, false, freeWash);
                                        listOfPassPlanFromWLM.add(planDetail);
                                    }

                                    // Matches by slot number: a plan with SlotNumber "3" and an
                                    // item with SlotNumber "3" and Amount "25.00" gives the plan
                                    // "25.00".
                                    for (int i = 0; i < listOfPassPlanFromWLM.size(); i++) {
                                        String slotNumberOfWLM = listOfPassPlanFromWLM.get(i).getSlotNumber();
                                        for (int j = 0; j < listOfItemsFromDRB.size(); j++) {
                                            if (listOfItemsFromDRB.get(j).getSlotNumber().equals(slotNumberOfWLM)) {
                                                listOfPassPlanFromWLM.get(i).setAmount(listOfItemsFromDRB.get(j).getAmount());
                                                // Stops at the first item with that slot, so if
                                                // slots repeat, the earliest item's amount is used.
                                                break;
                                            }
                                        }
                                    }
                                }

                                // The adapter is refreshed before the loader is hidden, and the
                                // empty label follows the final plan count.
                                planAdapter.notifyDataSetChanged();
                                CustomProgressBar.hideProgressBar();
                                if (listOfPassPlanFromWLM.size() == 0) {
                                    noItemsFound.setVisibility(View.VISIBLE);
                                } else {
                                    noItemsFound.setVisibility(View.GONE);
                                }
                            } catch (JSONException e) {
                                // Plans read before the bad one are not priced yet, so none is
                                // shown.
                                listOfPassPlanFromWLM.clear();
                                planAdapter.notifyDataSetChanged();
                                noItemsFound.setVisibility(View.VISIBLE);
                                CustomProgressBar.hideProgressBar();
                                e.printStackTrace();
                            }
                        }
                    } else if (!response.isSuccessful()) {
                        // For a non-2xx status, the loader is hidden and the shared error handler
                        // shows the failure; any exception there is only printed.
                        CustomProgressBar.hideProgressBar();
                        try {
                            HelperMethods.responseNotSuccessful(response, AddFunds.this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // With no response at all, the shared loader is hidden and the generic HTTP
                    // error dialog is shown.
                    CustomProgressBar.hideProgressBar();
                    DialogConstant.showErrorMessageHTTP(AddFunds.this, HTTPKeys.RETROFIT_FAILURE);
                }
            });
        } else {
            CustomProgressBar.hideProgressBar();
            DialogConstant.showInternetNotWorking(AddFunds.this);
        }
    }

}
