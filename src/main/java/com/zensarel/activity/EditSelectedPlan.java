/*
 * Lets the user pick one plan from a list and returns the choice to the calling screen as an
 * activity result. Setup reads the mode and any preselected plan from the intent, loads the user's
 * sales records from a Cognito dataset, and registers this screen as the listener of a
 * DataSynchronization for that dataset. When the sync reports back, the screen fetches item prices
 * from one service and then the plan list from a second service, in that order. It copies each
 * price onto the plan with the same slot number. The confirm button checks the selection against
 * rules that depend on the mode, then finishes with RES_CODE_FOR_EDIT_PLAN and the chosen plan.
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
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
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

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements RefreshPage so the DataSynchronization created in getPlanFromLocal can report updated
 * records or a storage failure back to this screen.
 */
public class EditSelectedPlan extends AppCompatActivity implements DataSynchronization.RefreshPage {

    private Toolbar toolBar;
    private ImageView moveToHome, moveBack, infoPlan;
    private TextView centerTextForUpdate, confirmButton;
    private PlanAdapter planAdapter;
    /**
     * Number of selected rows found by the last confirm tap; only a value above zero lets the
     * result be returned.
     */
    private int count;
    private TextView noItemsFound,texForPlan;
    private RecyclerView recyclerViewPlans;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Prices and slot numbers from the items service; the plan callback reads them to set each
     * plan's amount, so they must be loaded before it runs.
     */
    private ArrayList<ItemModel> listOfItemsFromDRB;
    /**
     * Created once in initViews and handed to the adapter; later code clears and refills this same
     * instance, so the adapter sees the new rows after a notify call.
     */
    private ArrayList<PlanModel> listOfPlanFromWLM;
    /**
     * Mode key taken from the intent; it stays empty when the extra is missing or unknown, and
     * then no plan list is fetched and no header text is set.
     */
    private String comingFor="";
    /**
     * Result intent built on each confirm tap; the confirmation dialog callbacks read it later, so
     * it must be a field and not a local.
     */
    private Intent backIntent;
    /**
     * Plan passed in by the caller; its slot number decides which row starts selected, and null
     * means none does.
     */
    private PlanModel planModelCameFromIntent;
    private Dataset dataset = null;
    /**
     * Sales records from the dataset; confirm reads only the first entry, as the current plan, in
     * the upgrade and change-pass modes.
     */
    private List<SalesBean> listOfSales;

    /**
     * The text that needs to be displayed as information text for the Plans
     */
    private String infoText = "";

    /**
     * Wraps the base context with Calligraphy so its custom fonts apply to the views this activity
     * inflates.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_selected_plan);
        // Must run before the mode checks below, because it sets comingFor; it also starts loading
        // the dataset and shows the progress bar.
        getValuesFromIntent();
        // Finding views
        toolBar = (Toolbar)findViewById(R.id.common_tool_bar);
        moveToHome = (ImageView)toolBar.findViewById(R.id.image_view_home);
        moveToHome.setOnClickListener(listenersForTheScreen);
        moveBack = (ImageView)toolBar.findViewById(R.id.image_view_back);
        moveBack.setOnClickListener(listenersForTheScreen);
        centerTextForUpdate = (TextView)findViewById(R.id.center_text_edit_plan);
        texForPlan = (TextView)findViewById(R.id.text_for_plan);
        infoPlan = (ImageView)findViewById(R.id.infoPlan);
        // Only the gift and change-pass modes set their own header texts and info text; other
        // modes keep the layout's text and an empty infoText.
        if(comingFor.equals(IntentKeys.GIFT.getKey()))
        {
            texForPlan.setText(getResources().getString(R.string.tool_bar_header_update_gift_washes));
            centerTextForUpdate.setText(getResources().getString(R.string.amount_to_sent));

            // Getting the information message to be shown as information
            infoText = DRBRememberMePreference.getInstance(this).getValue(PreferenceKeys.GIFTS);
        }
        else if(comingFor.equals(IntentKeys.CHANGE_MY_PASS_PLAN.getKey()))
        {
            texForPlan.setText(getResources().getString(R.string.edit_wash_plan));
            centerTextForUpdate.setText(getResources().getString(R.string.wash_plan));

            // Getting the information message to be shown as information
            infoText = DRBRememberMePreference.getInstance(this).getValue(PreferenceKeys.MONTHLY_PASS_PLANS);
        }

        // Checks for the network before calling the service
        if(CheckInternet.isInternetOn(EditSelectedPlan.this))
        {
            // The recycler and confirm button are wired only when online; offline, a dialog is
            // shown and the list is never built.
            initViews();
        }
        else
        {
            DialogConstant.showInternetNotWorking(EditSelectedPlan.this);
        }

        // Showing the instruction button only when there is information text
        if(!infoText.equals("")){
            infoPlan.setVisibility(View.VISIBLE);
            infoPlan.setOnClickListener(listenersForTheScreen);
        }
        else{
            infoPlan.setVisibility(View.GONE);
            infoPlan.setOnClickListener(null);
        }
    }

    /**
     * To init all the views on the screen
     */
    private void initViews()
    {
        listOfPlanFromWLM = new ArrayList<>();

        recyclerViewPlans = (RecyclerView)findViewById(R.id.recycler_view_plans);
        linearLayoutManager = new LinearLayoutManager(EditSelectedPlan.this);
        recyclerViewPlans.setLayoutManager(linearLayoutManager);
        recyclerViewPlans.setItemAnimator(new DefaultItemAnimator());
        // Fixed size lets the RecyclerView skip relayout of itself when the adapter contents
        // change.
        recyclerViewPlans.setHasFixedSize(true);
        noItemsFound=(TextView)findViewById(R.id.no_items_found);
        confirmButton = (TextView)findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(listenersForTheScreen);
        planAdapter = new PlanAdapter(EditSelectedPlan.this, listOfPlanFromWLM);
        recyclerViewPlans.setAdapter(planAdapter);
        // Makes tapping a single-choice toggle: the tapped row flips and every other row is
        // cleared. For example, with row 1 selected, tapping row 2 leaves only row 2 selected, and
        // tapping row 2 again leaves none.
        planAdapter.setOnCardItemClickListener(new PlanAdapter.CustomItemClickListener() {
            @Override
            public void onCardItemClick(View v, int position) {
                for(int index = 0; index<listOfPlanFromWLM.size(); index++)
                {
                    if(index == position)
                    {
                        if(listOfPlanFromWLM.get(position).isSelected())
                        {
                            listOfPlanFromWLM.get(position).setSelected(false);
                        }
                        else if(!listOfPlanFromWLM.get(position).isSelected())
                        {
                            listOfPlanFromWLM.get(position).setSelected(true);
                        }
                    }
                    else
                    {
                        listOfPlanFromWLM.get(index).setSelected(false);
                    }
                }
                // Refreshes every row, because a tap can change two rows: the one cleared and the
                // one toggled.
                planAdapter.notifyDataSetChanged();
            }
        });
    }

    // To get the Values from the Intent which is used to navigate here from other screens
    public void getValuesFromIntent()
    {
        if (getIntent() != null)
        {
            // The customer-plan dataset is read whenever an intent exists, even before the mode is
            // known, so the sales records are ready for the confirm checks.
            getPlanFromLocal(DRBDataSet.CUSTOMER_PLAN.getKey());
            // Each accepted mode is copied from its own IntentKeys constant; any other value
            // leaves comingFor empty.
            if(getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()) != null)
            {
                if(getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()).equals(IntentKeys.CLUB_PLAN.getKey()))
                {
                    comingFor= IntentKeys.CLUB_PLAN.getKey();
                }
                else if(getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()).equals(IntentKeys.CLUB_PLAN_ZERO.getKey()))
                {
                    comingFor= IntentKeys.CLUB_PLAN_ZERO.getKey();
                }
                else if(getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()).equals(IntentKeys.PASS_PLAN.getKey()))
                {
                    comingFor = IntentKeys.PASS_PLAN.getKey();
                }
                else if(getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()).equals(IntentKeys.GIFT.getKey()))
                {
                    comingFor = IntentKeys.GIFT.getKey();
                }
                else if(getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()).equals(IntentKeys.SWITCH_PLAN.getKey())) {
                    comingFor = IntentKeys.SWITCH_PLAN.getKey();
                }
                else if(getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()).equals(IntentKeys.CHANGE_MY_PASS_PLAN.getKey())) {
                    comingFor = IntentKeys.CHANGE_MY_PASS_PLAN.getKey();
                }
                else if(getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()).equals(IntentKeys.UPGRADE_CLUB_PLAN.getKey())) {
                    comingFor = IntentKeys.UPGRADE_CLUB_PLAN.getKey();
                }

                // Read only when a mode extra is present; a missing plan extra leaves this null,
                // so no row is preselected.
                planModelCameFromIntent = getIntent().getExtras().getParcelable(IntentKeys.PLAN_DETAIL.getKey());

            }
        }
    }

    /**
     * One listener serves the back, home, info and confirm views and picks the action by view id.
     */
    View.OnClickListener listenersForTheScreen = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.image_view_back:
                    finish();
                    break;

                case R.id.image_view_home:
                    ActivityUtils.getInstance().moveToMenuScreen(EditSelectedPlan.this);
                    break;

                case R.id.infoPlan:
                    showInfo();
                    break;

                case R.id.confirm_button:
                    // Holds the last selected row found by the scan; each match also overwrites
                    // the same extra key, so the intent and this variable always agree.
                    PlanModel planModelToSent = null;
                    backIntent = new Intent();
                    count = 0;
                    for(int i = 0; i<listOfPlanFromWLM.size(); i++)
                    {
                        if(listOfPlanFromWLM.get(i).isSelected())
                        {
                            count = count+1;
                            planModelToSent=listOfPlanFromWLM.get(i);
                            backIntent.putExtra(IntentKeys.PLAN_DETAIL.getKey(),listOfPlanFromWLM.get(i));
                        }
                    }

                    // With one or more selected rows, each mode applies its own checks before
                    // returning the result.
                    if(count>0)
                    {
                        // Starting from a free club plan, a plan whose amount is the string "0"
                        // returns at once, while any other amount asks the user to confirm the
                        // move to a paid plan. Plans with no matching price keep the default "0"
                        // and count as free.
                        if(comingFor.equals(IntentKeys.CLUB_PLAN_ZERO.getKey()))
                        {
                            if(planModelToSent.getAmount().equals("0")){
                                setResult(Constants.RES_CODE_FOR_EDIT_PLAN, backIntent);
                                finish();
                            }else {
                                DialogConstant.showDialogForAskQuestion(EditSelectedPlan.this, getResources().getString(R.string.title_dialog_alert_validation), getResources().getString(R.string.message_moving_free_to_paid_plan)
                                        , getResources().getString(R.string.button_ok), getResources().getString(R.string.button_cancel), new DialogConstant.OnAskQuestionListener() {
                                            @Override
                                            public void onAccepted() {
                                                setResult(Constants.RES_CODE_FOR_EDIT_PLAN, backIntent);
                                                finish();
                                            }

                                            // Declining closes only the dialog; the screen stays
                                            // open with the selection unchanged.
                                            @Override
                                            public void onDeclined() {

                                            }
                                        });
                            }
                        }
                        else if(comingFor.equals(IntentKeys.CLUB_PLAN.getKey()))
                        {
                            if(planModelToSent.getAmount().equals("0")){
                                DialogConstant.showDialogForAskQuestion(EditSelectedPlan.this, getResources().getString(R.string.title_dialog_alert_validation), getResources().getString(R.string.message_moving_paid_to_free_plan)
                                        , getResources().getString(R.string.button_ok), getResources().getString(R.string.button_cancel), new DialogConstant.OnAskQuestionListener() {
                                            @Override
                                            public void onAccepted() {
                                                setResult(Constants.RES_CODE_FOR_EDIT_PLAN, backIntent);
                                                finish();
                                            }

                                            @Override
                                            public void onDeclined() {

                                            }
                                        });
                            }else {
                                setResult(Constants.RES_CODE_FOR_EDIT_PLAN, backIntent);
                                finish();
                            }
                        }
                        else if(comingFor.equals(IntentKeys.PASS_PLAN.getKey()))
                        {
                            setResult(Constants.RES_CODE_FOR_EDIT_PLAN, backIntent);
                            finish();
                        }
                        else if(comingFor.equals(IntentKeys.GIFT.getKey()))
                        {
                            setResult(Constants.RES_CODE_FOR_EDIT_PLAN, backIntent);
                            finish();
                        }
                        else if(comingFor.equals(IntentKeys.UPGRADE_CLUB_PLAN.getKey())) {
                            // An upgrade compares only against the first sales record. The same
                            // slot number shows the already-purchased message. No sales record
                            // or an empty slot number means there is no current plan, so the
                            // selection is accepted.
                            try {
                                String existingSlotNumber = listOfSales.isEmpty() ? "" : listOfSales.get(0).getSlot_number();
                                if (!existingSlotNumber.equals("")) {
                                    if (existingSlotNumber.equals(planModelToSent.getSlotNumber())) {
                                        DialogConstant.showValidationMessage(EditSelectedPlan.this, getResources().getString(R.string.message_already_purchased), false);
                                    } else {
                                        setResult(Constants.RES_CODE_FOR_EDIT_PLAN, backIntent);
                                        finish();
                                    }
                                } else {
                                    setResult(Constants.RES_CODE_FOR_EDIT_PLAN, backIntent);
                                    finish();
                                }
                            }catch (Exception e){
                                // Any exception in the checks is only logged, so the screen stays
                                // open and no result is set.
                                Log.e("DRB", e.toString());
                            }
                        }
                        else if(comingFor.equals(IntentKeys.CHANGE_MY_PASS_PLAN.getKey()))
                        {
                            if(listOfSales != null) {
                                if(listOfSales.size()>0) {
                                    String existingSlotNumber = listOfSales.get(0).getSlot_number();
                                    if (planModelToSent.getSlotNumber().equals(existingSlotNumber)) {
                                        DialogConstant.showValidationMessage(EditSelectedPlan.this, getResources().getString(R.string.message_already_purchased));
                                    } else {
                                        setResult(Constants.RES_CODE_FOR_EDIT_PLAN, backIntent);
                                        finish();
                                    }
                                }else {
                                    setResult(Constants.RES_CODE_FOR_EDIT_PLAN, backIntent);
                                    finish();
                                }
                            }
                            else
                            {
                                setResult(Constants.RES_CODE_FOR_EDIT_PLAN, backIntent);
                                finish();
                            }
                        }
                        else {
                            setResult(Constants.RES_CODE_FOR_EDIT_PLAN, backIntent);
                            finish();
                        }
                    }
                    else
                    {
                        // Nothing is selected, so a prompt that fits the mode is shown; with an
                        // empty mode no branch matches and the tap does nothing.
                        if(comingFor.equals(IntentKeys.CLUB_PLAN_ZERO.getKey()))
                        {
                            DialogConstant.showValidationMessage(EditSelectedPlan.this, getResources().getString(R.string.select_club_plan), false);
                        }
                        else if(comingFor.equals(IntentKeys.CLUB_PLAN.getKey()))
                        {
                            DialogConstant.showValidationMessage(EditSelectedPlan.this, getResources().getString(R.string.select_club_plan), false);
                        }
                        else if(comingFor.equals(IntentKeys.PASS_PLAN.getKey()))
                        {
                            DialogConstant.showValidationMessage(EditSelectedPlan.this, getResources().getString(R.string.select_pass_plan), false);
                        }
                        else if(comingFor.equals(IntentKeys.GIFT.getKey()))
                        {
                            DialogConstant.showValidationMessage(EditSelectedPlan.this, getResources().getString(R.string.select_gift), false);
                        }
                        else if(comingFor.equals(IntentKeys.SWITCH_PLAN.getKey())) {
                            DialogConstant.showValidationMessage(EditSelectedPlan.this, getResources().getString(R.string.select_pass_plan), false);
                        }
                        else if(comingFor.equals(IntentKeys.CHANGE_MY_PASS_PLAN.getKey())) {
                            DialogConstant.showValidationMessage(EditSelectedPlan.this, getResources().getString(R.string.select_pass_plan), false);
                        }
                        else if(comingFor.equals(IntentKeys.UPGRADE_CLUB_PLAN.getKey())) {
                            DialogConstant.showValidationMessage(EditSelectedPlan.this, getResources().getString(R.string.select_club_plan), false);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Calls the Get Items API
     */
    private void callGETItemsAPI()
    {
        /**Create handle for the RetrofitInstance interface*/
        EndPointInterfaceDRB serviceDRB = APIFactoryDRB.getRetrofitClientDRB(EditSelectedPlan.this, "GET", getResources().getString(R.string.site_watch_api_environment)+"/items", null).create(EndPointInterfaceDRB.class);
        // Builds a GET request for the items endpoint of the configured environment; the factory
        // receives the method and path along with the context.
        Call<ResponseBody> call = serviceDRB.getItems();
        // Runs asynchronously; Retrofit on Android delivers these callbacks on the main thread, so
        // the views can be touched directly.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    // request successful
                    if (response.code() == 200) {
                        try {
                            JSONObject responseAPIGETItems = new JSONObject(HelperMethods.responseYesSuccessful(response));
                            // A fresh list on each call, so a second sync callback doesn't add
                            // duplicate items.
                            listOfItemsFromDRB = new ArrayList<>();
                            // A response with no "Items" key leaves an empty price list, and the
                            // plan request still runs; every plan then keeps the amount "0".
                            if(responseAPIGETItems.has("Items"))
                            {
                                JSONArray json = responseAPIGETItems.getJSONArray("Items");
                                for (int i = 0; i < json.length(); i++)
                                {
                                    ItemModel itemModel = new ItemModel();
                                    itemModel.setAmount(json.getJSONObject(i).getString("Amount"));
                                    itemModel.setItemName(json.getJSONObject(i).getString("ItemName"));
                                    itemModel.setItemType(json.getJSONObject(i).getString("ItemType"));
                                    itemModel.setSlotNumber(json.getJSONObject(i).getString("SlotNumber"));
                                    listOfItemsFromDRB.add(itemModel);
                                }
                            }
                            // Chained here so the plan list is fetched only after prices are
                            // available to match against.
                            callGETWLMPassPlans();
                        } catch (JSONException ex)
                        {
                            // Bad JSON ends the chain: the progress bar is hidden and the plan
                            // request is never sent.
                            CustomProgressBar.hideProgressBar();
                            ex.printStackTrace();
                        }
                    }
                } else if (!response.isSuccessful()) {
                    CustomProgressBar.hideProgressBar();
                    try {
                        // Shows the server's error through the shared helper; any exception it
                        // throws is only printed.
                        HelperMethods.responseNotSuccessful(response, EditSelectedPlan.this);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network or transport failure hides the progress bar and shows the generic HTTP
                // error dialog.
                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(EditSelectedPlan.this, HTTPKeys.RETROFIT_FAILURE);
            }
        });
    }

    /**
    To call the GET API for Passes from WLM
     */
    private void callGETWLMPassPlans()
    {
        // Picks the plan category from the mode: both club-plan modes and the upgrade mode ask for
        // "clubplans", gift mode for "gifts", and the pass, switch and change-pass modes for
        // "passplans".
        EndPointInterfaceWLM endPointInterfaceWLM = APIFactoryWLM.getRetrofitClientWLM(EditSelectedPlan.this).create(EndPointInterfaceWLM.class);

        Call <ResponseBody> call = null;
        
        if(comingFor.equals(IntentKeys.CLUB_PLAN_ZERO.getKey()))
            call = endPointInterfaceWLM.getConfigurableItemById(getResources().getString(R.string.api_organisation_code),"clubplans");
        else if(comingFor.equals(IntentKeys.CLUB_PLAN.getKey()))
            call = endPointInterfaceWLM.getConfigurableItemById(getResources().getString(R.string.api_organisation_code),"clubplans");
        else if(comingFor.equals(IntentKeys.PASS_PLAN.getKey()))
            call = endPointInterfaceWLM.getConfigurableItemById(getResources().getString(R.string.api_organisation_code),"passplans");
        else if(comingFor.equals(IntentKeys.GIFT.getKey()))
            call = endPointInterfaceWLM.getConfigurableItemById(getResources().getString(R.string.api_organisation_code),"gifts");
        else if(comingFor.equals(IntentKeys.SWITCH_PLAN.getKey())) {
            call = endPointInterfaceWLM.getConfigurableItemById(getResources().getString(R.string.api_organisation_code), "passplans");
        }
        else if(comingFor.equals(IntentKeys.CHANGE_MY_PASS_PLAN.getKey())) {
            call = endPointInterfaceWLM.getConfigurableItemById(getResources().getString(R.string.api_organisation_code), "passplans");
        }
        else if(comingFor.equals(IntentKeys.UPGRADE_CLUB_PLAN.getKey())) {
            call = endPointInterfaceWLM.getConfigurableItemById(getResources().getString(R.string.api_organisation_code), "clubplans");
        }
        // With no known mode there is no list to fetch.
        if (call == null) {
            CustomProgressBar.hideProgressBar();
            return;
        }

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    // request successful
                    if (response.code() == 200) {
                        try {
                            // Cleared first so that repeated sync callbacks rebuild the list
                            // instead of appending to it.
                            listOfPlanFromWLM.clear();
                            JSONArray responseAPIGETItems = new JSONArray(HelperMethods.responseYesSuccessful(response));
                            String responseFromServer = responseAPIGETItems.toString();
                            if(!responseFromServer.equals("null")&&!responseFromServer.equals(""))
                            {
                                JSONArray json = new JSONArray(responseFromServer);
                                for (int i = 0; i < json.length(); i++)
                                {
                                    // Every entry must contain all seven keys; a missing one
                                    // throws JSONException, which is handled below and stops the
                                    // rebuild partway.
                                    String item = json.getJSONObject(i).getString("Item");
                                    String slotNumber = json.getJSONObject(i).getString("SlotNumber");
                                    String title = json.getJSONObject(i).getString("Title");
                                    String description = json.getJSONObject(i).getString("Description");
                                    String notes = json.getJSONObject(i).getString("Notes");
                                    String URLGift = json.getJSONObject(i).getString("GiftPassURL");
                                    String FreeWash = json.getJSONObject(i).getString("FreeWash");
                                    // Placeholder price, replaced below when an item with the same
                                    // slot number exists.
                                    String amount = "0";
                                    boolean isSelected = false;
                                    PlanModel planModel = new PlanModel(item,slotNumber,title,description,notes,amount,URLGift,isSelected,FreeWash);
                                    listOfPlanFromWLM.add(planModel);
                                }

                                // Now we need to match the slot number and assign the amount for each element
                                for(int i = 0; i<listOfPlanFromWLM.size(); i++)
                                {
                                    String slotNumberFromServer = listOfPlanFromWLM.get(i).getSlotNumber();
                                    for(int j = 0; j<listOfItemsFromDRB.size(); j++)
                                    {
                                        if(listOfItemsFromDRB.get(j).getSlotNumber().equals(slotNumberFromServer))
                                        {
                                            // Now we need to set the amount
                                            listOfPlanFromWLM.get(i).setAmount(listOfItemsFromDRB.get(j).getAmount());
                                            break;
                                        }
                                    }
                                }
                                // Preselects the rows whose slot number equals the plan passed in
                                // by the caller, so the current choice shows as selected.
                                for(int i = 0; i<listOfPlanFromWLM.size(); i++)
                                {
                                    if(planModelCameFromIntent != null && listOfPlanFromWLM.get(i).getSlotNumber().equals(planModelCameFromIntent.getSlotNumber()))
                                    {
                                        listOfPlanFromWLM.get(i).setSelected(true);
                                    }
                                }
                            }
                            // Notified after the whole rebuild, because the adapter holds the same
                            // list instance.
                            planAdapter.notifyDataSetChanged();
                            // Now hide the progress bar
                            CustomProgressBar.hideProgressBar();
                            // The empty-state text shows when the service returned no plans.
                            if(listOfPlanFromWLM.size()==0)
                            {
                                noItemsFound.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                noItemsFound.setVisibility(View.GONE);
                            }
                        } catch (JSONException ex)
                        {
                            // On a parse error the progress bar is hidden, but the adapter is not
                            // notified of any rows added before the error.
                            CustomProgressBar.hideProgressBar();
                            ex.printStackTrace();
                        }
                    }
                } else if (!response.isSuccessful()) {
                    CustomProgressBar.hideProgressBar();
                    try {
                        HelperMethods.responseNotSuccessful(response, EditSelectedPlan.this);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(EditSelectedPlan.this, HTTPKeys.RETROFIT_FAILURE);
            }
        });
    }

    /**
     * To get the latest modified plan from the Amazon Dataset
     */
    private void getPlanFromLocal(String key){
        try {
            // The progress bar shown here stays up until a sync callback or an API response hides
            // it.
            CustomProgressBar.showProgressBar(this, false);
            listOfSales = new ArrayList<>();
            // Opens the dataset under the given key, or creates it, and reads all its records from
            // the local store.
            dataset = CognitoSyncClientManager.getInstance().openOrCreateDataset(key);
            List<Record> records;
            records = dataset.getAllRecords();

            for (int i = 0; i < records.size(); i++) {
                Record record = records.get(i);
                // Deleted records are skipped; each remaining value is parsed as JSON and
                // converted into a SalesBean.
                if (!record.isDeleted()) {

                    //convert json to bean
                    JSONObject jo = new JSONObject(record.getValue());
                    JsonToSalesBean jsonToSalesBean = new JsonToSalesBean(jo);
                    listOfSales.add(jsonToSalesBean.convertJsonToSalesBean());
                }
            }
            // Starts the sync for this dataset with this screen as the listener; it reports back
            // through getDataSetAndRecord or failure.
            new DataSynchronization(this, dataset);
        }catch (Exception e){
            // Any exception, including a record that isn't valid JSON, is only logged; listOfSales
            // keeps the records converted before it.
            Log.e("DRB", e.toString());
        }
    }

    /**
     * To get the latest modified plan from the updated Dataset records
     */
    private void getPlanFromRemote(List<Record> recordList){
        try {
            // Replaces the local records with only the updated set passed in, rather than merging
            // the two.
            listOfSales = new ArrayList<>();
            for (int i = 0; i < recordList.size(); i++) {
                Record record = recordList.get(i);
                if (!record.isDeleted()) {

                    //convert json to bean
                    JSONObject jo = new JSONObject(record.getValue());
                    JsonToSalesBean jsonToSalesBean = new JsonToSalesBean(jo);
                    listOfSales.add(jsonToSalesBean.convertJsonToSalesBean());
                }
            }
        }catch (Exception e){
            Log.e("DRB", e.toString());
        }
    }

    /**
     * Notify the intended operation as per the calling of the method
     * @param getUpdatedRecords the updated DataSet records
     */
    @Override
    public void getDataSetAndRecord(final Dataset dataset, final List<Record> getUpdatedRecords) {

        // Posted to the UI thread because it calls UI and network code, and the sync callback
        // thread isn't guaranteed to be the main one.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // If there are some changes updated from AWS server
                if(getUpdatedRecords.size() > 0)
                {
                    // Rebuilding the list to have the latest and updated realtime data
                    getPlanFromRemote(getUpdatedRecords);
                }

                // The item request, which then triggers the plan request, runs only when online;
                // offline, the spinner is simply hidden and the list stays empty.
                if(CheckInternet.isInternetOn(EditSelectedPlan.this))
                {
                    // Getting the Items and then doing the declared operation
                    callGETItemsAPI();
                }
                else
                {
                    CustomProgressBar.hideProgressBar();
                }

            }
        });
    }

    /**
     * Notify error if failure is occurred
     * @param dataStorageException exception
     */
    @Override
    public void failure(DataStorageException dataStorageException)
    {
        // A sync storage failure hides the progress bar and reuses the generic HTTP error dialog;
        // no plan list is loaded.
        CustomProgressBar.hideProgressBar();
        DialogConstant.showErrorMessageHTTP(EditSelectedPlan.this, HTTPKeys.RETROFIT_FAILURE);
    }

    private void showInfo()
    {
        // Reuses the terms dialog layout; it can't be cancelled by back or an outside touch, so
        // only the close icon dismisses it.
        final Dialog alert = new Dialog(this);
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
        alert.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        alert.setContentView(R.layout.dialog_terms_signup);

        // To show any other title other than the terms and condition
        TextView textViewHeaderTermsSignUp = (TextView) alert.findViewById(R.id.terms_header);
        textViewHeaderTermsSignUp.setText(getResources().getString(R.string.instructions));
        // The header stays hidden by default and is shown with its own title only in gift and
        // change-pass modes, the same two modes that set infoText.
        textViewHeaderTermsSignUp.setVisibility(View.GONE);
        if(comingFor.equals(IntentKeys.GIFT.getKey())) {
            textViewHeaderTermsSignUp.setText(getResources().getString(R.string.gift_purchase));
            textViewHeaderTermsSignUp.setVisibility(View.VISIBLE);
        }
        else if(comingFor.equals(IntentKeys.CHANGE_MY_PASS_PLAN.getKey())) {
            textViewHeaderTermsSignUp.setText(getResources().getString(R.string.wash_plan));
            textViewHeaderTermsSignUp.setVisibility(View.VISIBLE);
        }

        TextView termsTextView = (TextView) alert.findViewById(R.id.terms_text);
        // Shows the info text loaded in onCreate; this dialog opens only when that text is not
        // empty.
        termsTextView.setText(infoText);

        ImageView image = (ImageView) alert.findViewById(R.id.close);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });
        alert.show();
    }
}
