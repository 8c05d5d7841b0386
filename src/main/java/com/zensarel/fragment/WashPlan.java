/*
 * Shows the wash plans a customer can buy or switch to, or a message that they already hold one.
 * When online, onCreateView inflates the layout, reads the optional COMING_FOR flow key, keeps
 * both the plan list and the message hidden, and reads the customer's sales from the local Cognito
 * dataset before starting a DataSynchronization with this fragment as its RefreshPage listener.
 * The sync callbacks end in getDataAfterSync, which either shows the message or calls initViews to
 * build the list. Loading the list is a fixed chain: the DRB items request first, then the WLM
 * wash plans request, whose handler prices each plan by slot number from the items. The Next
 * button then reads the selection, listOfSales and comingFOR to choose the next activity and the
 * flow key sent to it.
 */
package com.zensarel.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.zensarel.R;
import com.zensarel.activity.EnterCardDetails;
import com.zensarel.activity.PlanConfirmation;
import com.zensarel.activity.SwitchPassPlan;
import com.zensarel.adapter.PlanAdapter;
import com.zensarel.cognito.CognitoSyncClientManager;
import com.zensarel.cognito.DataSynchronization;
import com.zensarel.data.ItemModel;
import com.zensarel.data.JsonToSalesBean;
import com.zensarel.data.PlanModel;
import com.zensarel.data.database.SalesBean;
import com.zensarel.data.preference.DRBDataSet;
import com.zensarel.data.preference.DRBRememberMePreference;
import com.zensarel.data.preference.PreferenceKeys;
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

public class WashPlan extends Fragment implements DataSynchronization.RefreshPage {

    private RecyclerView recyclerViewPlans;
    private LinearLayoutManager linearLayoutManager;
    private PlanAdapter planAdapter;
    /**
     * Plans parsed from the WLM response. The adapter holds this same list, so after initViews it
     * is only cleared and refilled in place, and notifyDataSetChanged then redraws the cards.
     */
    private ArrayList<PlanModel> listOfPassPlanFromWLM;
    private TextView nextButton;
    private TextView noItemsFound;
    /**
     * Items from the DRB items request, whose amounts price the plans. Only the items response
     * sets it, and the WLM response reads it, which is why the two requests run one after the
     * other.
     */
    private ArrayList<ItemModel> listOfItemsFromDRB;
    /**
     * Flow key from the fragment arguments; it stays empty when the fragment is opened without
     * them, as on the tab. The Next click can overwrite it, and getDataAfterSync and the plan
     * preselection read its current value.
     */
    private String comingFOR = "";
    private TextView alreadyPurchased;
    private RelativeLayout parentViewPassPlan;
    private View viewForTheScreen;
    private TextView joinUnlimitedPlans;
    private ImageView infoPlan;
    /**
     * Customer plan dataset opened in getPlanFromLocal and handed again to getDataSetAndRecord
     * when the sync fails.
     */
    private Dataset dataset;
    /**
     * Plan picked on the last Next click; when several plans are selected it ends on the last one
     * in list order.
     */
    PlanModel selectedPlanModel;
    /**
     * Sales parsed from the customer plan dataset. Only element 0 is ever read, as the customer's
     * current plan; an empty list means nothing has been bought.
     */
    List<SalesBean> listOfSales;

    public void onAttach(Context context) {
        super.onAttach(context);
    }

    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Offline, it shows the no-internet dialog and returns the field as it stands, which holds no
     * view unless an earlier online call inflated one; no sync or request is started then.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (!(CheckInternet.isInternetOn(getActivity()))) {

            DialogConstant.showInternetNotWorking(getActivity());
            return viewForTheScreen;

        } else {

            viewForTheScreen = inflater.inflate(R.layout.fragment_wash_plan, container, false);
            joinUnlimitedPlans = (TextView) viewForTheScreen.findViewById(R.id.join_unlimited_plans);

            if (getArguments() != null) {
                comingFOR = getArguments().getString(IntentKeys.COMING_FOR.getKey());
                // Both the switch and upgrade flows change an existing plan, so they relabel the
                // header with the change-plan text.
                if (comingFOR.equals(IntentKeys.SWITCH_PLAN.getKey())
                        || comingFOR.equals(IntentKeys.UPGRADE_CLUB_PLAN.getKey())) {
                    joinUnlimitedPlans.setText(getActivity().getResources().getString(R.string.change_wash_plan));
                }
            }

            //initialize parent of recycler view
            parentViewPassPlan = (RelativeLayout) viewForTheScreen.findViewById(R.id.parent_view_pass_plan);
            // The list stays hidden until getDataAfterSync knows whether the customer already
            // holds a plan.
            parentViewPassPlan.setVisibility(View.GONE);

            //shown to a user who has already purchased
            alreadyPurchased = (TextView) viewForTheScreen.findViewById(R.id.already_purchased);
            // Hidden for the same reason; getDataAfterSync shows exactly one of the two views, or
            // neither for an unknown plan type.
            alreadyPurchased.setVisibility(View.GONE);


            //getting plan which is saved in the local dataset
            getPlanFromLocal();

            return viewForTheScreen;
        }
    }

    /**
     * Swaps the list for the message view; each caller sets the message text right after.
     */
    private void showViewForAlreadyPurchased() {
        alreadyPurchased.setVisibility(View.VISIBLE);
        parentViewPassPlan.setVisibility(View.GONE);
    }

    /**
     * Makes the list visible and runs initViews, which also starts the network loading chain.
     */
    private void showFreshListings() {
        parentViewPassPlan.setVisibility(View.VISIBLE);
        alreadyPurchased.setVisibility(View.GONE);
        initViews();
    }

    /**
     * Each call makes a new list and adapter, so any earlier plans and selection are dropped and
     * reloaded.
     */
    private void initViews() {
        listOfPassPlanFromWLM = new ArrayList<>();

        infoPlan = (ImageView) viewForTheScreen.findViewById(R.id.infoPlan);
        // The info icon is shown only when the stored monthly pass plan text is not empty;
        // showInfo then displays that text followed by the club plan text.
        if (!DRBRememberMePreference.getInstance(getActivity()).getValue(PreferenceKeys.MONTHLY_PASS_PLANS).equals("")) {
            infoPlan.setVisibility(View.VISIBLE);
            infoPlan.setOnClickListener(listenersForTheScreen);
        } else {
            infoPlan.setVisibility(View.GONE);
            infoPlan.setOnClickListener(null);
        }


        noItemsFound = (TextView) viewForTheScreen.findViewById(R.id.no_items_found);
        recyclerViewPlans = (RecyclerView) viewForTheScreen.findViewById(R.id.recycler_view_plans);
        linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerViewPlans.setLayoutManager(linearLayoutManager);
        recyclerViewPlans.setItemAnimator(new DefaultItemAnimator());
        recyclerViewPlans.setHasFixedSize(true);
        nextButton = (TextView) viewForTheScreen.findViewById(R.id.next_button);
        nextButton.setOnClickListener(listenersForTheScreen);

        // The adapter gets the same list instance that the WLM response later clears and fills.
        planAdapter = new PlanAdapter(getActivity(), listOfPassPlanFromWLM);
        recyclerViewPlans.setAdapter(planAdapter);
        // Selection is single and toggles. With plans 0, 1 and 2 and plan 1 selected, tapping 2
        // selects 2 and clears 1; tapping 2 again clears it too, leaving none selected.
        planAdapter.setOnCardItemClickListener(new PlanAdapter.CustomItemClickListener() {
            @Override
            public void onCardItemClick(View v, int position) {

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
                // Every card is redrawn, since a tap can change two of them.
                planAdapter.notifyDataSetChanged();
            }
        });

        // Offline, no request is made and the list stays empty.
        if (CheckInternet.isInternetOn(getActivity())){
            //GET all items from DRB
            callGETItemsAPI();
        }
    }

    /**
     * Reads the customer's plan records stored on the device, then starts the sync. Any exception
     * here, such as a record value that is not JSON, hides the bar and logs it; no sync is started
     * then, and both views stay hidden.
     */
    private void getPlanFromLocal() {
        try {
            // This bar is hidden in getDataSetAndRecord once the sync reports back, or below if
            // the local read fails.
            CustomProgressBar.showProgressBar(getActivity(), false);
            // A new list, so a repeated call never stacks sales on older ones.
            listOfSales = new ArrayList<>();
            dataset = CognitoSyncClientManager.getInstance().openOrCreateDataset(DRBDataSet.CUSTOMER_PLAN.getKey());
            List<Record> records = dataset.getAllRecords();
            for (int i = 0; i < records.size(); i++) {
                Record record = records.get(i);
                // Records marked as deleted are skipped; each other record's value is a JSON
                // object turned into a SalesBean.
                if (!record.isDeleted()) {
                    JSONObject jsonObject = new JSONObject(records.get(i).getValue());
                    JsonToSalesBean jsonToSalesBean = new JsonToSalesBean(jsonObject);
                    listOfSales.add(jsonToSalesBean.convertJsonToSalesBean());
                }
            }
            // Only the constructor is called and the object is not kept; passing this fragment as
            // the RefreshPage listener is what lets the sync report back through failure or
            // getDataSetAndRecord.
            new DataSynchronization(this, dataset);

        } catch (Exception e) {
            CustomProgressBar.hideProgressBar();
            Log.e("DRB", e.toString());
        }
    }

    /**
     * Rebuilds listOfSales from the updated records alone, replacing what the local read gave, and
     * then takes the same decision path as an empty update. If parsing throws, it only logs, and
     * getDataAfterSync is not reached.
     */
    private void getPlanFromRemote(List<Record> records) {
        try {
            listOfSales = new ArrayList<>();
            for (int i = 0; i < records.size(); i++) {
                Record record = records.get(i);
                if (!record.isDeleted()) {
                    JSONObject jsonObject = new JSONObject(records.get(i).getValue());
                    JsonToSalesBean jsonToSalesBean = new JsonToSalesBean(jsonObject);
                    listOfSales.add(jsonToSalesBean.convertJsonToSalesBean());
                }
            }
            getDataAfterSync();

        } catch (Exception e) {
            Log.e("DRB", e.toString());
        }
    }

    /**
     * ********************
     * call GET Items API
     * *********************
     */
    private void callGETItemsAPI() {
        // First step of the loading chain. This bar stays up through the WLM request and is hidden
        // when the plans arrive or when either request fails.
        CustomProgressBar.showProgressBar(getActivity(), false);
        // The endpoint is the environment base URL from resources plus "/items"; the factory gets
        // the method and a null body as well.
        String url = getResources().getString(R.string.site_watch_api_environment) + "/items";
        Retrofit retrofitDRB = APIFactoryDRB.getRetrofitClientDRB(getActivity(), "GET", url, null);
        Call<ResponseBody> responseBodyCall = retrofitDRB.create(EndPointInterfaceDRB.class).getItems();
        responseBodyCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                // The user may have left the screen; a fragment no longer attached has no activity.
                if (getActivity() == null) {
                    return;
                }
                if (response.isSuccessful()) {
                    if (response.code() == 200) {
                        try {
                            // A body without an "Items" key still goes on to the plans request
                            // with an empty item list, so every plan then keeps its starting
                            // amount "0".
                            JSONObject jsonObject = new JSONObject(HelperMethods.responseYesSuccessful(response));
                            listOfItemsFromDRB = new ArrayList<>();
                            if (jsonObject.has("Items")) {
                                JSONArray jsonArray = jsonObject.getJSONArray("Items");
                                // Each item needs Amount, ItemName, ItemType and SlotNumber as
                                // strings. If one is missing, getString throws, the bar is hidden,
                                // and the plans request is never made.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    ItemModel itemModel = new ItemModel();
                                    itemModel.setAmount(jsonArray.getJSONObject(i).getString("Amount"));
                                    itemModel.setItemName(jsonArray.getJSONObject(i).getString("ItemName"));
                                    itemModel.setItemType(jsonArray.getJSONObject(i).getString("ItemType"));
                                    itemModel.setSlotNumber(jsonArray.getJSONObject(i).getString("SlotNumber"));
                                    listOfItemsFromDRB.add(itemModel);
                                }
                            }
                            // Called only from here, so listOfItemsFromDRB is always set before
                            // the plans handler merges prices.
                            callGETWLMWashPlans();

                        } catch (JSONException e) {
                            CustomProgressBar.hideProgressBar();
                            e.printStackTrace();
                        }
                    }

                } else if ((response.isSuccessful() == false)) {
                    CustomProgressBar.hideProgressBar();
                    try {
                        // An unsuccessful response is handed to the helper with the activity,
                        // which it needs to report the error on screen.
                        HelperMethods.responseNotSuccessful(response, getActivity());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // The user may have left the screen; a fragment no longer attached has no activity.
                if (getActivity() == null) {
                    return;
                }
                CustomProgressBar.hideProgressBar();
                // A transport failure such as no connection ends the chain with the generic HTTP
                // error dialog.
                DialogConstant.showErrorMessageHTTP(getActivity(), HTTPKeys.RETROFIT_FAILURE);
            }
        });
    }

    /**
     * *************************
     * call API GET Wash Plans
     * *************************
     */
    private void callGETWLMWashPlans() {
        Retrofit retrofitWLMServer = APIFactoryWLM.getRetrofitClientWLM(getActivity());
        EndPointInterfaceWLM endPointInterface = retrofitWLMServer.create(EndPointInterfaceWLM.class);
        // Asks WLM for the configurable item "washplans" of the organisation code stored in
        // resources.
        Call<ResponseBody> responseBodyCall = endPointInterface.getConfigurableItemById(getActivity().getResources().getString(R.string.api_organisation_code), "washplans");
        responseBodyCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {

                if (response.isSuccessful()) {
                    if (response.code() == 200) {
                        try {

                            // Cleared in place, because the adapter draws this very list.
                            listOfPassPlanFromWLM.clear();
                            // The body must be a JSON array; any other body throws JSONException,
                            // which hides the bar and leaves the list empty.
                            String parsedResponse = new JSONArray(HelperMethods.responseYesSuccessful(response)).toString();

                            if (!parsedResponse.equals("null") && !parsedResponse.equals("")) {

                                JSONArray jsonArray = new JSONArray(parsedResponse);

                                // Each plan needs Item, SlotNumber, Title, Description, Notes,
                                // GiftPassURL, FreeWash and PlanType. Its amount starts as "0" and
                                // it starts unselected.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    String item = jsonArray.getJSONObject(i).getString("Item");
                                    String slotNumber = jsonArray.getJSONObject(i).getString("SlotNumber");
                                    String title = jsonArray.getJSONObject(i).getString("Title");
                                    String description = jsonArray.getJSONObject(i).getString("Description");
                                    String notes = jsonArray.getJSONObject(i).getString("Notes");
                                    String giftPassURl = jsonArray.getJSONObject(i).getString("GiftPassURL");
                                    String freeWash = jsonArray.getJSONObject(i).getString("FreeWash");
                                    String PlanType = jsonArray.getJSONObject(i).getString("PlanType");

                                    PlanModel planModel = new PlanModel(item, slotNumber, title,
                                            description, notes, "0", giftPassURl, false, freeWash, PlanType);

                                    listOfPassPlanFromWLM.add(planModel);
                                }

                                // Prices come from the first DRB item with the same slot number. A
                                // plan with slot "3" and items with slots "1" and "3" takes the
                                // second item's amount and stops searching; a plan with no
                                // matching slot keeps "0".
                                for (int j = 0; j < listOfPassPlanFromWLM.size(); j++) {

                                    String slotNumberOfWLM = listOfPassPlanFromWLM.get(j).getSlotNumber();
                                    for (int k = 0; k < listOfItemsFromDRB.size(); k++) {
                                        if (listOfItemsFromDRB.get(k).getSlotNumber().equals(slotNumberOfWLM)) {

                                            listOfPassPlanFromWLM.get(j).setAmount(listOfItemsFromDRB.get(k).getAmount());
                                            break;
                                        }
                                    }
                                }

                                // In the switch and upgrade flows, every plan sharing the current
                                // sale's slot number starts selected, so the customer sees the
                                // plan they already hold.
                                if (comingFOR.equals(IntentKeys.UPGRADE_CLUB_PLAN.getKey()) || comingFOR.equals(IntentKeys.SWITCH_PLAN.getKey())) {

                                    SalesBean salesBean = null;
                                    if (listOfSales.size() > 0) {
                                        salesBean = listOfSales.get(0);
                                    }
                                    for (int i = 0; i < listOfPassPlanFromWLM.size(); i++) {
                                        if (salesBean != null && salesBean.getSlot_number().equals(listOfPassPlanFromWLM.get(i).getSlotNumber())) {

                                            listOfPassPlanFromWLM.get(i).setSelected(true);
                                        }
                                    }
                                }

                            }
                            // The list is redrawn, the bar from callGETItemsAPI is hidden, and the
                            // empty label shows when no plan was parsed.
                            planAdapter.notifyDataSetChanged();
                            CustomProgressBar.hideProgressBar();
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

                } else if ((response.isSuccessful() == false)) {
                    CustomProgressBar.hideProgressBar();
                    try {
                        HelperMethods.responseNotSuccessful(response, getActivity());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // The user may have left the screen; a fragment no longer attached has no activity.
                if (getActivity() == null) {
                    return;
                }
                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(getActivity(), HTTPKeys.RETROFIT_FAILURE);
            }
        });
    }


    /**
     * *******************
     * Button listeners
     * *******************
     */
    View.OnClickListener listenersForTheScreen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // One listener serves both the Next button and the info icon, telling them apart by
            // view id.
            switch (v.getId()) {

                case R.id.next_button:

                    // Next leads into purchase screens, so it is blocked while offline.
                    if (!CheckInternet.isInternetOn(getActivity())) {
                        DialogConstant.showInternetNotWorking(getActivity());
                    } else {
                        // Counts the selected plans; any count above zero moves on.
                        int selectedPlan = 0;
                        for (int i = 0; i < listOfPassPlanFromWLM.size(); i++) {
                            if (listOfPassPlanFromWLM.get(i).isSelected()) {
                                selectedPlan = selectedPlan + 1;
                                selectedPlanModel = listOfPassPlanFromWLM.get(i);
                                // On the tab (no COMING_FOR argument) each click derives the
                                // kind from the plan picked now: "Pass Plan" maps to PASS_PLAN and
                                // any other plan type maps to CLUB_PLAN. The switch and upgrade
                                // flows keep the kind they were opened with.
                                if (getArguments() == null) {
                                    if (selectedPlanModel.getPlanType().equals("Pass Plan")) {
                                        comingFOR = IntentKeys.PASS_PLAN.getKey();
                                    } else {
                                        comingFOR = IntentKeys.CLUB_PLAN.getKey();
                                    }
                                }
                            }


                        }
                        // With nothing selected, a validation message is shown and nothing else
                        // happens.
                        if (selectedPlan == 0) {
                            DialogConstant.showValidationMessage(getActivity(), getResources().getString(R.string.select_pass_plan), false);
                        } else {
                            Intent intent = null;
                            // With a current sale, a pass plan goes to SwitchPassPlan under
                            // SWITCH_PLAN, and any other plan type goes to EnterCardDetails under
                            // UPGRADE_CLUB_PLAN. comingFOR changes too, so a later
                            // getDataAfterSync takes the matching flow.
                            if (listOfSales.size() > 0) {
                                if (selectedPlanModel.getPlanType().equals("Pass Plan")) {
                                    intent = new Intent(getActivity(), SwitchPassPlan.class);
                                    comingFOR = IntentKeys.SWITCH_PLAN.getKey();
                                    intent.putExtra(IntentKeys.COMING_FOR.getKey(), IntentKeys.SWITCH_PLAN.getKey());
                                } else {
                                    intent = new Intent(getActivity(), EnterCardDetails.class);
                                    comingFOR = IntentKeys.UPGRADE_CLUB_PLAN.getKey();
                                    intent.putExtra(IntentKeys.COMING_FOR.getKey(), IntentKeys.UPGRADE_CLUB_PLAN.getKey());
                                }


                            } else {
                                // With no sale, a "Club Plan" costing 0 skips card entry. "0" or
                                // "0.00" both parse to 0.0 and go to PlanConfirmation, where
                                // CLUB_PLAN becomes CLUB_PLAN_ZERO; every other plan goes to
                                // EnterCardDetails with the current comingFOR.
                                if (selectedPlanModel.getPlanType().equals("Club Plan") && Double.parseDouble(selectedPlanModel.getAmount()) == 0) {
                                    intent = new Intent(getActivity(), PlanConfirmation.class);

                                    if (comingFOR.equals(IntentKeys.CLUB_PLAN.getKey())) {
                                        comingFOR = IntentKeys.CLUB_PLAN_ZERO.getKey();
                                    }
                                    intent.putExtra(IntentKeys.COMING_FOR.getKey(), comingFOR);
                                } else {
                                    intent = new Intent(getActivity(), EnterCardDetails.class);
                                    intent.putExtra(IntentKeys.COMING_FOR.getKey(), comingFOR);
                                }
                            }
                            // The chosen plan goes with the intent so the next screen knows what
                            // is being bought.
                            intent.putExtra(IntentKeys.PLAN_DETAIL.getKey(), selectedPlanModel);

                            // A first purchase needs no further check and starts right away.
                            if (listOfSales.size() <= 0) {
                                startActivity(intent);
                            } else {
                                try {
                                    // The current sale is a club plan of either kind; only picking
                                    // another club plan needs a check.
                                    if (listOfSales.get(0).getPlan_type().equals(IntentKeys.CLUB_PLAN_ZERO.getKey()) || listOfSales.get(0).getPlan_type().equals(IntentKeys.CLUB_PLAN.getKey())) {
                                        //user has already bought the club plan of zero dollar
                                        //user has already bought the club plan

                                        try {
                                            if (selectedPlanModel.getPlanType().equals("Club Plan")) {
                                                String cureentClubSlotNumber = listOfSales.get(0).getSlot_number();
                                                if (!listOfSales.get(0).getSlot_number().equals("")) {
                                                    // Picking the club plan already held is refused with
                                                    // the already-purchased message.
                                                    if (cureentClubSlotNumber.equals(selectedPlanModel.getSlotNumber())) {
                                                        //user has clicked the same club plan again
                                                        DialogConstant.showValidationMessage(getActivity(), getResources().getString(R.string.message_already_purchased), false);
                                                    } else {
                                                        // Stays 0.0 when the stored sale price does not
                                                        // parse, so any club plan then passes the price
                                                        // check below.
                                                        double previousAmount = 0.0;
                                                        try {
                                                            previousAmount = Double.parseDouble(listOfSales.get(0).getSale_price());
                                                        } catch (Exception e) {

                                                        }
                                                        //user wants to change the club plan size
                                                        if (previousAmount > Double.parseDouble(selectedPlanModel.getAmount())) {
                                                            //switching to a cheaper club plan is refused
                                                            DialogConstant.showValidationMessage(getActivity(), getResources().getString(R.string.club_plan_small_upgrade_plan), false);
                                                        } else {
                                                            // The same key is put again, so this value replaces
                                                            // the one set earlier.
                                                            intent.putExtra(IntentKeys.COMING_FOR.getKey(), IntentKeys.UPGRADE_CLUB_PLAN.getKey());
                                                            startActivity(intent);
                                                        }
                                                    }
                                                } else {
                                                    // With no stored slot number there is nothing to
                                                    // compare, so the intent built above is started.
                                                    startActivity(intent);
                                                }
                                            } else {
                                                // A club holder picking a pass plan goes on with the
                                                // SwitchPassPlan intent built above.
                                                startActivity(intent);
                                            }
                                        } catch (Exception e) {
                                            Log.e("DRB", e.toString());
                                        }

                                    } else {
                                        //user has bought pass plan
                                        String cureentClubSlotNumber = "";
                                        try {
                                            // If reading the slot throws, it stays empty and the
                                            // comparison below allows the switch.
                                            cureentClubSlotNumber = listOfSales.get(0).getSlot_number();
                                        } catch (Exception e) {
                                            Log.e("DRB", e.toString());
                                        }
                                        // Picking the pass plan already held is refused with the
                                        // already-purchased message; any other plan goes ahead.
                                        if (cureentClubSlotNumber.equals(selectedPlanModel.getSlotNumber())) {
                                            //user has clicked the same plan again
                                            DialogConstant.showValidationMessage(getActivity(), getResources().getString(R.string.message_already_purchased), false);

                                        } else {
                                            startActivity(intent);

                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e("DRB", e.toString());
                                }
                            }
                        }
                    }
                    break;

                case R.id.infoPlan:

                    // Opens the plan description dialog.
                    showInfo();

                    break;
            }
        }
    };

    @Override
    public void failure(DataStorageException dse) {
        // A failed sync goes on as an empty update does, with the plan read from the local dataset.
        getDataSetAndRecord(dataset, new ArrayList<Record>());
    }

    /**
     * Views may only be touched on the main thread, so the work is posted there. A non-empty
     * update rebuilds the sales from those records; an empty one keeps what the local read gave.
     */
    @Override
    public void getDataSetAndRecord(Dataset dataset, final List<Record> updatedRecords) {

        // The user may have left the screen; a fragment no longer attached has no activity.
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Hides the bar shown in getPlanFromLocal.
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
     * Chooses which view to show once the sales are known. The switch, change-pass and upgrade
     * flows always show the list; any other flow looks at the first sale's plan type. A first sale
     * whose type matches none of the three known keys leaves both views hidden.
     */
    public void getDataAfterSync() {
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
        } else {

            //checking that user has already purchased or not
            if (listOfSales.size() == 0) {
                showFreshListings();
            } else if (listOfSales.size() > 0) {
                // A club plan of either kind blocks a new purchase here; changing it goes through
                // the upgrade flow instead.
                if (listOfSales.get(0).getPlan_type().equals(IntentKeys.CLUB_PLAN_ZERO.getKey())) {
                    //user has already bought the club plan of zero dollar
                    showViewForAlreadyPurchased();
                    alreadyPurchased.setText(getActivity().getResources().getString(R.string.already_have_active_club_plan));
                } else if (listOfSales.get(0).getPlan_type().equals(IntentKeys.CLUB_PLAN.getKey())) {
                    //user has already bought the club plan
                    showViewForAlreadyPurchased();
                    alreadyPurchased.setText(getActivity().getResources().getString(R.string.already_have_active_club_plan));
                } else if (listOfSales.get(0).getPlan_type().equals(IntentKeys.PASS_PLAN.getKey())) {
                    //user has bought pass plan
                    if (listOfSales.get(0).getPlan_status().equals("PLAN_STATUS_DE_ACTIVATED")) {
                        //pass plan is deactivated, compare its expiry date with the current date
                        String compareDate = HelperMethods.compareUTCDateFromCurrent(listOfSales.get(0).getPlan_exp());

                        // An expired, deactivated pass plan frees the user to buy again. Every
                        // record in the customer dataset and in listOfSales is removed before the
                        // listings are shown.
                        if (compareDate.equals("EXPIRY_DATE_IS_PASSED")) {

                            Dataset dataset = CognitoSyncClientManager.getInstance().openOrCreateDataset(DRBDataSet.CUSTOMER_PLAN.getKey());
                            List<Record> records = dataset.getAllRecords();
                            for (int j = 0; j < records.size(); j++) {
                                // Each record is removed from the dataset by its key.
                                dataset.remove(records.get(j).getKey());
                            }
                            // Cleared too, because the Next click reads listOfSales and would
                            // otherwise still treat the customer as a plan holder.
                            listOfSales.clear();
                            showFreshListings();
                        } else if (compareDate.equals("EXPIRY_DATE_IS_EQUAL")) {
                            showViewForAlreadyPurchased();
                            alreadyPurchased.setText(getActivity().getResources().getString(R.string.already_have_active_pass_plan));
                        } else if (compareDate.equals("EXPIRY_DATE_IS_VALID")) {
                            showViewForAlreadyPurchased();
                            alreadyPurchased.setText(getActivity().getResources().getString(R.string.already_have_active_pass_plan));
                        } else {
                            // A result other than the three known strings is treated as a pass
                            // plan still in force.
                            showViewForAlreadyPurchased();
                            alreadyPurchased.setText(getActivity().getResources().getString(R.string.already_have_active_pass_plan));
                        }
                    } else {
                        //user has active pass plan just use the data which is saved in local
                        showViewForAlreadyPurchased();
                        alreadyPurchased.setText(getActivity().getResources().getString(R.string.already_have_active_pass_plan));
                    }
                }
            }
        }
    }

    /**
     * Shows the stored pass and club plan texts in a dialog that only the close icon dismisses,
     * since back-press cancelling and outside touches are turned off.
     */
    private void showInfo() {

        final Dialog alert = new Dialog(getActivity());
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
        // A transparent window background means only the layout's own background is drawn.
        alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alert.setContentView(R.layout.dialog_terms_signup);

        TextView terms_header = (TextView) alert.findViewById(R.id.terms_header);
        terms_header.setText(getActivity().getResources().getString(R.string.wash_plan));
        terms_header.setVisibility(View.VISIBLE);

        TextView terms_text = (TextView) alert.findViewById(R.id.terms_text);
        // The monthly pass text and the club text are joined with a blank line; either can be
        // empty, even though the icon depends on the pass text alone.
        terms_text.setText(DRBRememberMePreference.getInstance(getActivity()).getValue(PreferenceKeys.MONTHLY_PASS_PLANS) + "\n\n" + DRBRememberMePreference.getInstance(getActivity()).getValue(PreferenceKeys.CLUB_PLANS));
        ImageView close_terms = (ImageView) alert.findViewById(R.id.close);
        close_terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });
        alert.show();

    }
}
