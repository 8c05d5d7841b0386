/*
 * Lets the user pick one vacuum plan and carry it on to card entry. On create, the screen first
 * fetches priced items from the DRB server, then fetches vacuum plans from the WLM server. It
 * copies each item's amount onto the plan with the same slot number before the plans appear in the
 * list. The two requests run in that order because pricing needs the DRB item list, and one
 * progress bar stays up across both. Tapping a card toggles it and clears every other card, so at
 * most one plan is selected when Next hands it to EnterCardDetails.
 */
package com.zensarel.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensarel.R;
import com.zensarel.adapter.PlanAdapter;
import com.zensarel.data.ItemModel;
import com.zensarel.data.PlanModel;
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

import java.net.HttpURLConnection;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class AddVacuumTime extends AppCompatActivity {

    /* Defining Android UI */
    private ImageView moveToHome, moveBack;
    private TextView nextButton;
    private Toolbar toolBar;
    private ImageView infoPlan;
    private TextView descriptionOfVacuum, noItemsFound;
    private RecyclerView recyclerViewVacuumTime;

    /* Defining Others Elements */
    private PlanAdapter planAdapter;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Plans backing the adapter, read from WLM and priced from DRB. After initViews it is cleared
     * and refilled in place, never reassigned. Each PlanModel's selected flag is the only
     * selection state, and the Next button reads it.
     */
    private ArrayList<PlanModel> listOfVacuumPlanFromWLM;
    /**
     * Items from DRB, used only to look up amounts by slot number. It is rebuilt on each
     * successful items response and read by callGETVacuumPlans, which is only started after this
     * list has been set.
     */
    private ArrayList<ItemModel> listOfItemsFromDRB;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so that library's font handling applies to the
        // views this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_vacuum_time);
        // All setup, including both network requests, starts from initViews, so the requests go
        // out each time onCreate runs.
        initViews();
    }

    //Initialise the views
    private void initViews() {

        //Able to click infoPlan ImageView when vacuum time is available
        infoPlan = (ImageView) findViewById(R.id.infoPlan);
        // The info icon is shown and clickable only when the VACUUM_TIMES preference holds text,
        // which is the same text showInfo displays; otherwise it is hidden and its listener
        // removed.
        if (!DRBRememberMePreference.getInstance(AddVacuumTime.this).getValue(PreferenceKeys.VACUUM_TIMES).equals("")) {
            infoPlan.setVisibility(View.VISIBLE);
            infoPlan.setOnClickListener(listenersForTheScreen);
        } else {
            infoPlan.setVisibility(View.GONE);
            infoPlan.setOnClickListener(null);
        }

        //Toolbar
        toolBar = (Toolbar) findViewById(R.id.common_tool_bar);
        //Image view for home
        moveToHome = (ImageView) toolBar.findViewById(R.id.image_view_home);
        // One shared listener handles home, back, info and Next, dispatching on the clicked view's
        // id.
        moveToHome.setOnClickListener(listenersForTheScreen);
        //Image view for back button
        moveBack = (ImageView) toolBar.findViewById(R.id.image_view_back);
        moveBack.setOnClickListener(listenersForTheScreen);

        // The list must exist before the adapter is built with it below, and before either
        // response callback clears or fills it.
        listOfVacuumPlanFromWLM = new ArrayList<>();
        noItemsFound = (TextView) findViewById(R.id.no_items_found);
        recyclerViewVacuumTime = (RecyclerView) findViewById(R.id.recycler_view_vacuum_time);
        linearLayoutManager = new LinearLayoutManager(AddVacuumTime.this);
        recyclerViewVacuumTime.setLayoutManager(linearLayoutManager);
        recyclerViewVacuumTime.setItemAnimator(new DefaultItemAnimator());
        recyclerViewVacuumTime.setHasFixedSize(true);
        nextButton = (TextView) findViewById(R.id.next_button);
        nextButton.setOnClickListener(listenersForTheScreen);

        planAdapter = new PlanAdapter(AddVacuumTime.this, listOfVacuumPlanFromWLM);
        recyclerViewVacuumTime.setAdapter(planAdapter);

        //OnClick event for the recycler view
        planAdapter.setOnCardItemClickListener(new PlanAdapter.CustomItemClickListener() {
            @Override
            public void onCardItemClick(View v, int position) {
                // Toggles the tapped card and deselects all others. With three plans and plan 0
                // selected, tapping 1 sets 0 to false and 1 to true; tapping 1 again sets it to
                // false, leaving none selected.
                for (int i = 0; i < listOfVacuumPlanFromWLM.size(); i++) {
                    if (i == position) {
                        if (listOfVacuumPlanFromWLM.get(position).isSelected()) {
                            listOfVacuumPlanFromWLM.get(position).setSelected(false);
                        } else if (!listOfVacuumPlanFromWLM.get(position).isSelected()) {
                            listOfVacuumPlanFromWLM.get(position).setSelected(true);
                        }
                    } else {
                        listOfVacuumPlanFromWLM.get(i).setSelected(false);
                    }
                }
                // The whole list is refreshed because up to two rows change, the old selection and
                // the new one.
                planAdapter.notifyDataSetChanged();
            }
        });

        // Connectivity is checked once here. When offline, no request is sent and the list stays
        // empty behind the dialog.
        if (CheckInternet.isInternetOn(AddVacuumTime.this)) {
            callGETItemsAPI();
        } else {
            DialogConstant.showInternetNotWorking(AddVacuumTime.this);
        }
    }

    //OnClick events for the screen
    View.OnClickListener listenersForTheScreen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.infoPlan:
                    showInfo();
                    break;
                case R.id.image_view_back:
                    finish();
                    break;

                case R.id.image_view_home:
                    ActivityUtils.getInstance().moveToMenuScreen(AddVacuumTime.this);
                    break;

                case R.id.next_button:
                    // Counts the selected plans so Next is blocked with a validation message when
                    // none is chosen.
                    int selected = 0;
                    Intent intent = new Intent(AddVacuumTime.this, EnterCardDetails.class);
                    intent.putExtra(IntentKeys.COMING_FOR.getKey(), IntentKeys.ADD_VACUUM_TIME.getKey());
                    for (int i = 0; i < listOfVacuumPlanFromWLM.size(); i++) {
                        if (listOfVacuumPlanFromWLM.get(i).isSelected()) {
                            ++selected;
                            PlanModel planModel;
                            planModel = listOfVacuumPlanFromWLM.get(i);
                            // The click handler allows at most one selected plan, so this extra
                            // carries that single plan; a later putExtra with the same key would
                            // replace an earlier one.
                            intent.putExtra(IntentKeys.PLAN_DETAIL.getKey(), planModel);
                        }
                    }
                    if (selected > 0) {
                        startActivity(intent);
                    } else {
                        DialogConstant.showValidationMessage(AddVacuumTime.this, getResources().getString(R.string.select_vacuum), false);
                    }
                    break;
            }
        }
    };

    private void showInfo() {
        // Reuses the terms dialog layout, retitled with the vacuum time string.
        final Dialog alert = new Dialog(AddVacuumTime.this);
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Neither the back key nor a touch outside closes the dialog; only the close icon below
        // dismisses it.
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
        alert.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        alert.setContentView(R.layout.dialog_terms_signup);
        TextView termsHeader = (TextView) alert.findViewById(R.id.terms_header);
        termsHeader.setText(getResources().getString(R.string.vacuum_time));
        termsHeader.setVisibility(View.VISIBLE);
        TextView terms_text = (TextView) alert.findViewById(R.id.terms_text);
        // Shows the same stored preference text whose presence made the info icon visible in
        // initViews.
        terms_text.setText(DRBRememberMePreference.getInstance(AddVacuumTime.this).getValue(PreferenceKeys.VACUUM_TIMES));
        ImageView close = (ImageView) alert.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });
        alert.show();
    }

    //This is for fetching items from DRB Server
    private void callGETItemsAPI() {
        // The progress bar shown here is hidden by the failure paths in this callback or, on
        // success, by callGETVacuumPlans when it finishes.
        CustomProgressBar.showProgressBar(AddVacuumTime.this, false);
        APIFactoryDRB.getRetrofitClientDRB(AddVacuumTime.this, "GET",
                getResources().getString(R.string.site_watch_api_environment) + "/items", null)
                .create(EndPointInterfaceDRB.class)
                .getItems().enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    switch (response.code()) {
                        case HttpURLConnection.HTTP_OK:
                            try {
                                // A body with no "Items" key leaves the list empty, so no plan
                                // gets matched later and every plan keeps the amount "0".
                                JSONObject jsonObject = new JSONObject(HelperMethods.responseYesSuccessful(response));
                                listOfItemsFromDRB = new ArrayList<>();
                                if (jsonObject.has("Items")) {
                                    JSONArray items = jsonObject.getJSONArray("Items");
                                    for (int k = 0; k < items.length(); k++) {
                                        ItemModel itemModel = new ItemModel();
                                        // getString throws JSONException when an item lacks any of
                                        // these four fields. The catch then shows "no items" and
                                        // never requests the plans.
                                        itemModel.setAmount(items.getJSONObject(k).getString("Amount"));
                                        itemModel.setItemName(items.getJSONObject(k).getString("ItemName"));
                                        itemModel.setItemType(items.getJSONObject(k).getString("ItemType"));
                                        itemModel.setSlotNumber(items.getJSONObject(k).getString("SlotNumber"));
                                        listOfItemsFromDRB.add(itemModel);
                                    }
                                }
                                // Plans are requested only after the item list is fully built,
                                // because the pricing loop in callGETVacuumPlans reads it.
                                if (CheckInternet.isInternetOn(AddVacuumTime.this)) {
                                    callGETVacuumPlans();
                                } else {
                                    CustomProgressBar.hideProgressBar();
                                    DialogConstant.showInternetNotWorking(AddVacuumTime.this);
                                }
                            } catch (JSONException e) {
                                CustomProgressBar.hideProgressBar();
                                noItemsFound.setVisibility(View.VISIBLE);
                                e.printStackTrace();
                            }

                            break;
                    }
                } else if (!response.isSuccessful()) {
                    CustomProgressBar.hideProgressBar();
                    try {
                        // Non-success responses are handed to the helper; any exception it throws
                        // is only logged, after the progress bar is already hidden.
                        HelperMethods.responseNotSuccessful(response, AddVacuumTime.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                CustomProgressBar.hideProgressBar();
                // Transport failures, such as no connection or a timeout, end the chain with a
                // generic HTTP error dialog.
                DialogConstant.showErrorMessageHTTP(AddVacuumTime.this, HTTPKeys.RETROFIT_FAILURE);
            }
        });
    }


    //This is for all the Vacuum plans from WLM - GET
    private void callGETVacuumPlans() {
        // Asks WLM for the configurable items of this organisation, using the organisation code
        // from resources and the item key "vaccum" exactly as written.
        APIFactoryWLM.getRetrofitClientWLM(AddVacuumTime.this)
                .create(EndPointInterfaceWLM.class)
                .getConfigurableItemById(getResources().getString(R.string.api_organisation_code),
                        "vaccum").enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    switch (response.code()) {
                        case HttpURLConnection.HTTP_OK:
                            try {
                                String jsonResult;
                                // Clearing first means a repeated response replaces the plans
                                // instead of appending duplicates.
                                listOfVacuumPlanFromWLM.clear();

                                // The body must parse as a JSON array; an object or malformed body
                                // throws into the catch below.
                                jsonResult = new JSONArray(HelperMethods.responseYesSuccessful(response)).toString();

                                if (!jsonResult.equals("null") && !jsonResult.equals("")) {
                                    JSONArray jsonArray = new JSONArray(jsonResult);

                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        // Each of these seven fields is required; one missing
                                        // field aborts the whole parse through the catch.
                                        String Item = jsonArray.getJSONObject(i).getString("Item");
                                        String slotNumber = jsonArray.getJSONObject(i).getString("SlotNumber");
                                        String Title = jsonArray.getJSONObject(i).getString("Title");
                                        String Description = jsonArray.getJSONObject(i).getString("Description");
                                        String Notes = jsonArray.getJSONObject(i).getString("Notes");
                                        String GiftPassURL = jsonArray.getJSONObject(i).getString("GiftPassURL");
                                        String FreeWash = jsonArray.getJSONObject(i).getString("FreeWash");
                                        // Every plan starts with the amount "0" and unselected;
                                        // the amount is replaced only if a DRB item with the same
                                        // slot number exists.
                                        PlanModel planModel = new PlanModel(Item, slotNumber, Title,
                                                Description, Notes, "0", GiftPassURL, false, FreeWash);
                                        listOfVacuumPlanFromWLM.add(planModel);
                                    }

                                    // Each plan takes the amount of the first DRB item whose slot
                                    // number matches exactly as a string. For example, a plan in
                                    // slot "3", with DRB items in slots "1" and "3" priced "5.00"
                                    // and "7.50", gets "7.50"; a slot "3 " with a trailing space
                                    // would not match.
                                    for (int i = 0; i < listOfVacuumPlanFromWLM.size(); i++) {
                                        String getItemSlotNumber = listOfVacuumPlanFromWLM.get(i).getSlotNumber();
                                        for (int j = 0; j < listOfItemsFromDRB.size(); j++) {
                                            if (listOfItemsFromDRB.get(j).getSlotNumber().equals(getItemSlotNumber)) {
                                                String getAmountFromDRB = listOfItemsFromDRB.get(j).getAmount();
                                                listOfVacuumPlanFromWLM.get(i).setAmount(getAmountFromDRB);
                                                break;
                                            }
                                        }
                                    }

                                    // The adapter is notified only after pricing, so the rows
                                    // first appear with their final amounts.
                                    planAdapter.notifyDataSetChanged();

                                    // An empty JSON array reaches this point with no plans and
                                    // shows the "no items" message.
                                    if (listOfVacuumPlanFromWLM.size() == 0) {
                                        noItemsFound.setVisibility(View.VISIBLE);
                                    } else {
                                        noItemsFound.setVisibility(View.GONE);
                                    }

                                    CustomProgressBar.hideProgressBar();

                                } else {
                                    // This branch also hides the progress bar, so every path
                                    // through a 200 response closes it.
                                    CustomProgressBar.hideProgressBar();
                                    if (listOfVacuumPlanFromWLM.size() == 0) {
                                        noItemsFound.setVisibility(View.VISIBLE);
                                    } else {
                                        noItemsFound.setVisibility(View.GONE);
                                    }
                                }
                            } catch (JSONException je) {
                                // A malformed body is shown as "no items". Plans read before the
                                // bad one are not priced yet, so none is shown.
                                listOfVacuumPlanFromWLM.clear();
                                planAdapter.notifyDataSetChanged();
                                noItemsFound.setVisibility(View.VISIBLE);
                                CustomProgressBar.hideProgressBar();
                                je.printStackTrace();
                            }
                            break;
                        // Success codes other than 200, such as 204, are treated as having no
                        // plans.
                        default:
                            noItemsFound.setVisibility(View.VISIBLE);
                            CustomProgressBar.hideProgressBar();
                            break;
                    }
                } else if (!response.isSuccessful()) {
                    // A non-success status hides the bar before the helper reports the error, so
                    // the screen is not left blocked behind the progress bar.
                    CustomProgressBar.hideProgressBar();
                    try {
                        HelperMethods.responseNotSuccessful(response, AddVacuumTime.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A transport failure here ends the chain started by callGETItemsAPI, so it also
                // hides the bar that method showed.
                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(AddVacuumTime.this, HTTPKeys.RETROFIT_FAILURE);
            }
        });
    }
}
