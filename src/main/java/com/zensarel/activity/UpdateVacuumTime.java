/*
 * Shows the vacuum plans a user can pick from and hands the chosen plan back to the screen that
 * opened it. On create it reads the current plan from the intent and builds the list. If the
 * device is online, it then fetches DRB items first and WLM plans second. The WLM response creates
 * the PlanModel entries, prices each one by matching slot numbers against the DRB items, and
 * preselects the plan whose slot matches the one passed in. listOfPlanFromWLM is shared by the
 * adapter, the card click listener and the confirm handler, and each of them reads or changes the
 * selection flags on its entries.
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
import com.zensarel.data.constant.Constants;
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

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Activity that fetches, prices and lets the user choose one vacuum plan, returning it with
 * RES_CODE_FOR_EDIT_PLAN.
 */
public class UpdateVacuumTime extends AppCompatActivity {

    private Toolbar toolBar;
    private ImageView moveToHome, moveBack, infoPlan;
    private RecyclerView recyclerViewUpdateVacuumTime;
    private PlanAdapter planAdapter;
    /**
     * Plans built from the WLM response; cleared and refilled in place on each WLM response and
     * shown by planAdapter.
     */
    private ArrayList<PlanModel> listOfPlanFromWLM;
    /**
     * Items from the DRB response; the only source of plan prices, matched to plans by slot
     * number.
     */
    private ArrayList<ItemModel> listOfItemsFromDRB;
    private LinearLayoutManager linearLayoutManager;
    /**
     * infoText holds the VACUUM_TIMES preference text; the info icon is shown only when this is
     * non-empty.
     */
    private String comingFor, infoText = "";
    /**
     * Plan passed in by the caller; when present, its slot number decides which loaded plan starts
     * out selected.
     */
    private PlanModel planModelCameFromIntent;
    /**
     * Counts selected plans seen by the confirm handler; a result is returned only when it is
     * above zero.
     */
    private int count;

    private TextView buttonConfirm, noItemsFound, walletBalance;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so the fonts it configures apply to this
        // screen's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_vacuum_time);
        // Intent values must be read before initViews, because the fetch started there later uses
        // planModelCameFromIntent for preselection.
        getValuesFromIntent();
        initViews();

    }

    /**
     * Method to get values from intent. A value of key coming for represents from which screen the user came.
     * The plan detail represents the vacuum plan currently chosen.
     */
    private void getValuesFromIntent() {
        if (getIntent() != null) {
            if (getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()) != null) {
                // comingFor is set only when COMING_FOR equals ADD_FUNDS; for any other value it
                // stays null.
                if (getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()).equals(IntentKeys.ADD_FUNDS.getKey())) {
                    comingFor = IntentKeys.ADD_VACUUM_TIME.getKey();
                }
                // The plan extra is read whenever COMING_FOR is present, whatever its value;
                // without COMING_FOR the plan stays null and nothing is preselected.
                planModelCameFromIntent = getIntent().getExtras().getParcelable(IntentKeys.PLAN_DETAIL.getKey());
            }
        } // getIntent ends
    }

    /**
     * This method initialize the views on the screen.
     */
    private void initViews() {
        toolBar = (Toolbar) findViewById(R.id.common_tool_bar);
        moveToHome = (ImageView) toolBar.findViewById(R.id.image_view_home);
        moveToHome.setOnClickListener(listenersForTheScreen);

        moveBack = (ImageView) toolBar.findViewById(R.id.image_view_back);
        moveBack.setOnClickListener(listenersForTheScreen);

        infoPlan = (ImageView) findViewById(R.id.infoPlan);


        buttonConfirm = (TextView) findViewById(R.id.confirm_button);
        buttonConfirm.setOnClickListener(listenersForTheScreen);

        // The list must exist before the adapter is built from it below.
        listOfPlanFromWLM = new ArrayList<>();
        recyclerViewUpdateVacuumTime = (RecyclerView) findViewById(R.id.recycler_view_update_vacuum_time);
        linearLayoutManager = new LinearLayoutManager(this);
        recyclerViewUpdateVacuumTime.setLayoutManager(linearLayoutManager);
        recyclerViewUpdateVacuumTime.setItemAnimator(new DefaultItemAnimator());
        // Fixed size lets the RecyclerView skip re-measuring itself when adapter contents change.
        recyclerViewUpdateVacuumTime.setHasFixedSize(true);
        noItemsFound = (TextView) findViewById(R.id.no_items_found);
        infoText = DRBRememberMePreference.getInstance(this).getValue(PreferenceKeys.VACUUM_TIMES);


        // The adapter gets listOfPlanFromWLM itself; every later change is made in place on this
        // list and followed by notifyDataSetChanged.
        planAdapter = new PlanAdapter(UpdateVacuumTime.this, listOfPlanFromWLM);
        recyclerViewUpdateVacuumTime.setAdapter(planAdapter);
        planAdapter.setOnCardItemClickListener(new PlanAdapter.CustomItemClickListener() {
            @Override
            public void onCardItemClick(View view, int position) {
                // Tapping a card toggles that card and clears all others, so at most one plan
                // stays selected. Example: with plan 1 selected, tapping plan 2 clears 1 and
                // selects 2, and tapping plan 2 again leaves none selected.
                for (int i = 0; i < listOfPlanFromWLM.size(); i++) {
                    if (i == position) {
                        if (listOfPlanFromWLM.get(position).isSelected()) {
                            listOfPlanFromWLM.get(position).setSelected(false);
                        } else {
                            if (!listOfPlanFromWLM.get(position).isSelected()) {
                                listOfPlanFromWLM.get(position).setSelected(true);
                            }
                        }
                    } else {
                        listOfPlanFromWLM.get(i).setSelected(false);
                    }
                }
                planAdapter.notifyDataSetChanged();
            }
        });
        // The info icon only gets a click listener when there is text to show, so showInfo is
        // never reached with empty text.
        if(!infoText.equals("")){
            infoPlan.setVisibility(View.VISIBLE);
            infoPlan.setOnClickListener(listenersForTheScreen);
        } else {
            infoPlan.setVisibility(View.GONE);
            infoPlan.setOnClickListener(null);
        }

        // Offline, no request is made and the list stays empty.
        if (CheckInternet.isInternetOn(UpdateVacuumTime.this)) {
            callGETItemsAPI();
        } // checking internet
    }

    /**
     * This method perform API call to GET the items from DRB.
     */
    private void callGETItemsAPI() {
        // The progress bar stays up across both chained requests; the WLM handler or a failure
        // path hides it.
        CustomProgressBar.showProgressBar(UpdateVacuumTime.this, false);
        // Builds a GET request to the site-watch environment path plus "/items" and turns it into
        // the getItems call.
        Call<ResponseBody> getItemsCall = APIFactoryDRB.getRetrofitClientDRB(this, "GET", getResources().getString(R.string.site_watch_api_environment) +
                "/items", null)
                .create(EndPointInterfaceDRB.class)
                .getItems();
        getItemsCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    // Only a 200 body is parsed; other successful codes do nothing further here.
                    if (response.code() == 200) {
                        try {
                            JSONObject jsonObject = new JSONObject(HelperMethods.responseYesSuccessful(response));
                            // A fresh list is made on each response; if the body has no "Items"
                            // key it stays empty, and every plan then keeps the amount "0".
                            listOfItemsFromDRB = new ArrayList<>();
                            if (jsonObject.has("Items")) {
                                JSONArray jsonOBJItems = jsonObject.getJSONArray("Items");
                                for (int i = 0; i < jsonOBJItems.length(); i++) {
                                    ItemModel itemModel = new ItemModel();
                                    // getString throws JSONException when any of the four keys is
                                    // missing, which ends parsing in the catch block below.
                                    itemModel.setAmount(jsonOBJItems.getJSONObject(i).getString("Amount"));
                                    itemModel.setItemName(jsonOBJItems.getJSONObject(i).getString("ItemName"));
                                    itemModel.setItemType(jsonOBJItems.getJSONObject(i).getString("ItemType"));
                                    itemModel.setSlotNumber(jsonOBJItems.getJSONObject(i).getString("SlotNumber"));
                                    listOfItemsFromDRB.add(itemModel);

                                } // for loop ends
                            } // has items
                            // WLM plans are fetched only after the DRB items are in place, because
                            // the pricing loop in the WLM handler reads listOfItemsFromDRB.
                            callGETWLMAddVacuumTime();
                        } catch (JSONException e) {
                            // Without the items no plan can be priced: the list stays empty.
                            CustomProgressBar.hideProgressBar();
                            noItemsFound.setVisibility(View.VISIBLE);
                            e.printStackTrace();
                        } // try catch ends
                    } // status 200
                } else if (!response.isSuccessful()) {
                    CustomProgressBar.hideProgressBar();
                    try {
                        // The helper reports an unsuccessful response to the user; any exception
                        // it throws is only logged.
                        HelperMethods.responseNotSuccessful(response, UpdateVacuumTime.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }// not successful

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                CustomProgressBar.hideProgressBar();
                // onFailure covers requests that get no HTTP response at all, such as network
                // errors.
                DialogConstant.showErrorMessageHTTP(UpdateVacuumTime.this, HTTPKeys.RETROFIT_FAILURE);
            }
        });

    }

    /**
     * This method performs API call to get the vacuum details i.e title and slotNumber from WLM.
     * This method helps to get the slot number of all the vacuum and so that we could match them with the detail we get
     * from DRB.
     */
    private void callGETWLMAddVacuumTime() {
        // Requests the configurable item "vaccum" for the organisation code in resources.
        Call<ResponseBody> getAddVacuumTimes = APIFactoryWLM.getRetrofitClientWLM(UpdateVacuumTime.this)
                .create(EndPointInterfaceWLM.class).getConfigurableItemById(getResources().getString(R.string.api_organisation_code), "vaccum");
        getAddVacuumTimes.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    if (response.code() == 200) {
                        try {
                            // Clearing first keeps a repeated response from adding the same plans
                            // twice.
                            listOfPlanFromWLM.clear(); // Clearing the previous list
                            JSONArray jsonArrayResponseWLM = new JSONArray(HelperMethods.responseYesSuccessful(response));
                            if (!jsonArrayResponseWLM.toString().equals("null") && !jsonArrayResponseWLM.toString().equals("")) {
                                JSONArray jsonArrayAddVacuum = new JSONArray(jsonArrayResponseWLM.toString());
                                // Each entry must have all seven keys or getString throws. New
                                // plans start with amount "0" and unselected, and are priced and
                                // selected below.
                                for (int items = 0; items < jsonArrayAddVacuum.length(); items++) {
                                    String itemCode = jsonArrayAddVacuum.getJSONObject(items).getString("Item");
                                    String slotNumber = jsonArrayAddVacuum.getJSONObject(items).getString("SlotNumber");
                                    String title = jsonArrayAddVacuum.getJSONObject(items).getString("Title");
                                    String desc = jsonArrayAddVacuum.getJSONObject(items).getString("Description");
                                    String notes = jsonArrayAddVacuum.getJSONObject(items).getString("Notes");
                                    String giftPassURL = jsonArrayAddVacuum.getJSONObject(items).getString("GiftPassURL");
                                    String freeWash = jsonArrayAddVacuum.getJSONObject(items).getString("FreeWash");
                                    PlanModel planModel = new PlanModel(itemCode, slotNumber, title, desc,
                                            notes, "0", giftPassURL, false, freeWash);
                                    listOfPlanFromWLM.add(planModel);

                                } // for loop ends

                                // check if a slotNumber exist in list of items we got from both the APIs, then set the amount accordingly.
                                for (int wlmList = 0; wlmList < listOfPlanFromWLM.size(); wlmList++) {
                                    String wlmItem = listOfPlanFromWLM.get(wlmList).getSlotNumber();
                                    for (int drbItems = 0; drbItems < listOfItemsFromDRB.size(); drbItems++) {
                                        if (listOfItemsFromDRB.get(drbItems).getSlotNumber().equals(wlmItem)) {
                                            // setting the amount to the list of WLM
                                            listOfPlanFromWLM.get(wlmList).setAmount(listOfItemsFromDRB.get(drbItems).getAmount());
                                            break;
                                        } // if item matched
                                    } // for loop of items from DRB
                                } // for loop of items from WLM


                                // check that slot number match with the current plan (if any) and select it
                                for (int i = 0; i < listOfPlanFromWLM.size() && planModelCameFromIntent != null; i++) {
                                    if (listOfPlanFromWLM.get(i).getSlotNumber().equals(planModelCameFromIntent.getSlotNumber())) {
                                        listOfPlanFromWLM.get(i).setSelected(true);
                                    }
                                }
                            } // null check
                            // The adapter is refreshed whether or not the body held plans, so the
                            // view always shows the current list.
                            planAdapter.notifyDataSetChanged();
                            CustomProgressBar.hideProgressBar();

                            // The empty message depends only on the WLM plan count; DRB items
                            // alone never show a plan.
                            if (listOfPlanFromWLM.size() == 0) {
                                noItemsFound.setVisibility(View.VISIBLE);
                            } else {
                                noItemsFound.setVisibility(View.GONE);
                            } // item size
                        } catch (JSONException e) {
                            // Plans read before the bad one are not priced yet, so none is shown.
                            listOfPlanFromWLM.clear();
                            planAdapter.notifyDataSetChanged();
                            noItemsFound.setVisibility(View.VISIBLE);
                            CustomProgressBar.hideProgressBar();
                            e.printStackTrace();
                        } // try catch ends
                    } // status 200
                } else if (!response.isSuccessful()) {
                    CustomProgressBar.hideProgressBar();
                    try {
                        HelperMethods.responseNotSuccessful(response, UpdateVacuumTime.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }// not successful

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(UpdateVacuumTime.this, HTTPKeys.RETROFIT_FAILURE);
            }
        });
    }

    /**
     * Listener for the buttons working on the screen.
     */
    View.OnClickListener listenersForTheScreen = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // One listener serves the toolbar icons, the confirm button and the info icon, chosen
            // by view id.
            switch (view.getId()) {

                case R.id.image_view_back:
                    // Back closes the screen without setting a result.
                    finish();
                    break;

                case R.id.image_view_home:
                    ActivityUtils.getInstance().moveToMenuScreen(UpdateVacuumTime.this);
                    break;

                case R.id.confirm_button:
                    if (CheckInternet.isInternetOn(UpdateVacuumTime.this)) {
                        Intent intentSendData = new Intent();
                        // Each selected plan overwrites the PLAN_DETAIL extra, so the last
                        // selected one in list order is the one returned.
                        for (int i = 0; i < listOfPlanFromWLM.size(); i++) {
                            if (listOfPlanFromWLM.get(i).isSelected()) {
                                count++;
                                PlanModel planModel = listOfPlanFromWLM.get(i);
                                intentSendData.putExtra(IntentKeys.PLAN_DETAIL.getKey(), planModel);
                            } // checking is selected
                        } // for loop
                        if (count > 0) {
                            // The caller receives the chosen plan under PLAN_DETAIL with result
                            // code RES_CODE_FOR_EDIT_PLAN.
                            setResult(Constants.RES_CODE_FOR_EDIT_PLAN, intentSendData);
                            finish();
                        } else {
                            // With nothing selected the screen stays open and asks the user to
                            // select a vacuum plan.
                            DialogConstant.showValidationMessage(UpdateVacuumTime.this, getResources().getString(R.string.select_vacuum), false);
                        }// count
                    } else {
                        DialogConstant.showInternetNotWorking(UpdateVacuumTime.this);
                    } // internet
                    break;
                case R.id.infoPlan:
                    showInfo();
                    break;
            }
        }
    };

    /**
     * Shows infoText in the shared terms dialog layout under a vacuum-time header. The dialog
     * can't be cancelled by back or by an outside touch, so the close icon is the only way out.
     */
    private void showInfo(){
        final Dialog termsAlert = new Dialog(UpdateVacuumTime.this);
        termsAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        termsAlert.setCancelable(false);
        termsAlert.setCanceledOnTouchOutside(false);
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        termsAlert.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        termsAlert.setContentView(R.layout.dialog_terms_signup);
        TextView header = (TextView) termsAlert.findViewById(R.id.terms_header);
        header.setText(getResources().getString(R.string.vacuum_time));
        header.setVisibility(View.VISIBLE);

        TextView textTerms = (TextView) termsAlert.findViewById(R.id.terms_text);
        textTerms.setText(infoText);

        ImageView close = (ImageView) termsAlert.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                termsAlert.dismiss();
            }
        });
        termsAlert.show();
    }
}
