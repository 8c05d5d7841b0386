/*
 * Builds the pass plan list from two chained requests. The DRB items call fills
 * listOfItemsFromDRB; only when it succeeds does the WLM call fetch the plans and copy each one's
 * amount from the item on the same slot. The adapter is built over listOfPassPlans, and the list
 * is only cleared and refilled before notifyDataSetChanged. Taps keep at most one plan selected,
 * the next button checks the selection and the connection before moving on, and the info icon
 * opens the stored monthly pass plan text.
 */
package com.zensarel.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensarel.R;
import com.zensarel.activity.EnterCardDetails;
import com.zensarel.adapter.PlanAdapter;
import com.zensarel.data.ItemModel;
import com.zensarel.data.PlanModel;
import com.zensarel.data.constant.Constants;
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

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists the pass plans (WLM passplans priced from the DRB items by slot, as WashPlan prices its
 * list) for changing the customer's pass plan. The chosen plan goes on to EnterCardDetails with
 * COMING_FOR = CHANGE_MY_PASS_PLAN.
 */
public class PassPlan extends Fragment {

    /**
     * Root view inflated in onCreateView; initViews reads every child from it, so it must be set
     * first.
     */
    private View viewForTheScreen;
    private TextView joinUnlimitedPlans, noItemsFound, nextButton;
    private ImageView infoPlan;
    private RecyclerView recyclerViewPlans;
    private PlanAdapter planAdapter;
    /**
     * Handed to planAdapter at creation, then only cleared and refilled in place before
     * notifyDataSetChanged.
     */
    private ArrayList<PlanModel> listOfPassPlans = new ArrayList<>();
    /**
     * Filled by the items response and read by callGETWLMPassPlans for slot prices; the first item
     * found on a slot wins.
     */
    private ArrayList<ItemModel> listOfItemsFromDRB = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the wash plan layout; initViews swaps in the change-plan heading.
        viewForTheScreen = inflater.inflate(R.layout.fragment_wash_plan, container, false);
        initViews();
        // Without a connection no request is made and the list stays empty; nothing in this class
        // retries the load.
        if (CheckInternet.isInternetOn(getActivity())) {
            callGETItemsAPI();
        } else {
            DialogConstant.showInternetNotWorking(getActivity());
        }
        return viewForTheScreen;
    }

    private void initViews() {
        joinUnlimitedPlans = (TextView) viewForTheScreen.findViewById(R.id.join_unlimited_plans);
        joinUnlimitedPlans.setText(getResources().getString(R.string.change_wash_plan));

        // The info icon shows the monthly pass plan text, when there is one.
        infoPlan = (ImageView) viewForTheScreen.findViewById(R.id.infoPlan);
        // getValue returns "" for an absent key, so an unset or empty text hides the icon and
        // leaves it without a listener.
        if (!DRBRememberMePreference.getInstance(getActivity()).getValue(PreferenceKeys.MONTHLY_PASS_PLANS).equals("")) {
            infoPlan.setVisibility(View.VISIBLE);
            infoPlan.setOnClickListener(listenersForTheScreen);
        } else {
            infoPlan.setVisibility(View.GONE);
        }

        noItemsFound = (TextView) viewForTheScreen.findViewById(R.id.no_items_found);
        nextButton = (TextView) viewForTheScreen.findViewById(R.id.next_button);
        nextButton.setOnClickListener(listenersForTheScreen);

        recyclerViewPlans = (RecyclerView) viewForTheScreen.findViewById(R.id.recycler_view_plans);
        recyclerViewPlans.setLayoutManager(new LinearLayoutManager(getActivity()));
        planAdapter = new PlanAdapter(getActivity(), listOfPassPlans);
        recyclerViewPlans.setAdapter(planAdapter);
        planAdapter.setOnCardItemClickListener(new PlanAdapter.CustomItemClickListener() {
            @Override
            public void onCardItemClick(View v, int position) {
                // Single selection: the tapped card toggles, every other card is cleared.
                for (int i = 0; i < listOfPassPlans.size(); i++) {
                    // With card 1 selected, tapping card 1 clears it, while tapping card 2 selects
                    // 2 and clears 1, so at most one card is ever selected.
                    listOfPassPlans.get(i).setSelected(i == position && !listOfPassPlans.get(i).isSelected());
                }
                planAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * The DRB items carry the prices; the WLM pass plans are requested once they are in.
     */
    private void callGETItemsAPI() {
        // The progress bar spans both requests. It is hidden on each error path here, but on
        // success it stays up until callGETWLMPassPlans gets its response.
        CustomProgressBar.showProgressBar(getActivity(), false);
        String url = getResources().getString(R.string.site_watch_api_environment) + "/items";
        Call<ResponseBody> call = APIFactoryDRB.getRetrofitClientDRB(getActivity(), "GET", url, null)
                .create(EndPointInterfaceDRB.class).getItems();
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // A non-2xx response goes to the shared error handler, and the pass plans are not
                // requested.
                if (!response.isSuccessful()) {
                    CustomProgressBar.hideProgressBar();
                    try {
                        HelperMethods.responseNotSuccessful(response, getActivity());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (response.code() == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(HelperMethods.responseYesSuccessful(response));
                        // A body without "Items" still goes on to the plans request, and every
                        // amount then stays "0".
                        if (jsonObject.has("Items")) {
                            JSONArray items = jsonObject.getJSONArray("Items");
                            for (int i = 0; i < items.length(); i++) {
                                ItemModel itemModel = new ItemModel();
                                // getString throws when an item lacks any of these keys; the catch
                                // then hides the bar and skips the plans request.
                                itemModel.setAmount(items.getJSONObject(i).getString("Amount"));
                                itemModel.setItemName(items.getJSONObject(i).getString("ItemName"));
                                itemModel.setItemType(items.getJSONObject(i).getString("ItemType"));
                                itemModel.setSlotNumber(items.getJSONObject(i).getString("SlotNumber"));
                                listOfItemsFromDRB.add(itemModel);
                            }
                        }
                        // Called only after every item is parsed, so the slot lookup sees the
                        // complete list.
                        callGETWLMPassPlans();
                    } catch (Exception e) {
                        CustomProgressBar.hideProgressBar();
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(getActivity(), HTTPKeys.RETROFIT_FAILURE);
            }
        });
    }

    /**
     * Each pass plan takes the amount of the first DRB item on its slot, or keeps "0".
     */
    private void callGETWLMPassPlans() {
        Call<ResponseBody> call = APIFactoryWLM.getRetrofitClientWLM(getActivity()).create(EndPointInterfaceWLM.class)
                .getConfigurableItemById(getResources().getString(R.string.api_organisation_code), Constants.API_WLM_PASS_PLAN);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Runs first on every response, ending the progress bar shown by callGETItemsAPI.
                CustomProgressBar.hideProgressBar();
                if (!response.isSuccessful()) {
                    try {
                        HelperMethods.responseNotSuccessful(response, getActivity());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (response.code() == 200) {
                    try {
                        // The body is a JSON array of plan objects. "Item", "SlotNumber", "Title",
                        // "Description", "Notes", "GiftPassURL" and "FreeWash" are read with
                        // getString, while "PlanType" uses optString and becomes "" when missing.
                        JSONArray plans = new JSONArray(HelperMethods.responseYesSuccessful(response));
                        // Cleared before filling, so each response replaces the list instead of
                        // adding to it.
                        listOfPassPlans.clear();
                        for (int i = 0; i < plans.length(); i++) {
                            JSONObject plan = plans.getJSONObject(i);
                            // Amount starts as "0" and selected as false; the loop below
                            // overwrites the amount when an item matches.
                            PlanModel planModel = new PlanModel(plan.getString("Item"), plan.getString("SlotNumber"),
                                    plan.getString("Title"), plan.getString("Description"), plan.getString("Notes"), "0",
                                    plan.getString("GiftPassURL"), false, plan.getString("FreeWash"), plan.optString("PlanType"));
                            // Take two items on slot "3", with amounts "20" and "25": a slot-3
                            // plan gets "20", because the break stops at the first match. A plan
                            // on slot "7" with no item keeps "0". Slots are compared as exact
                            // strings, so "03" does not match "3".
                            for (int k = 0; k < listOfItemsFromDRB.size(); k++) {
                                if (listOfItemsFromDRB.get(k).getSlotNumber().equals(planModel.getSlotNumber())) {
                                    planModel.setAmount(listOfItemsFromDRB.get(k).getAmount());
                                    break;
                                }
                            }
                            listOfPassPlans.add(planModel);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Sits after the try, so a parse failure still refreshes the adapter with the
                    // plans added before it.
                    planAdapter.notifyDataSetChanged();
                    // The no-items text shows only when the final list is empty, including when
                    // the first plan failed to parse.
                    noItemsFound.setVisibility(listOfPassPlans.size() == 0 ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(getActivity(), HTTPKeys.RETROFIT_FAILURE);
            }
        });
    }

    View.OnClickListener listenersForTheScreen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.next_button:
                    PlanModel selectedPlanModel = null;
                    // Scans the whole list and keeps the last selected plan; the single-selection
                    // listener leaves at most one.
                    for (int i = 0; i < listOfPassPlans.size(); i++) {
                        if (listOfPassPlans.get(i).isSelected()) {
                            selectedPlanModel = listOfPassPlans.get(i);
                        }
                    }
                    // A missing selection is reported before the connection is checked.
                    if (selectedPlanModel == null) {
                        DialogConstant.showValidationMessage(getActivity(), getResources().getString(R.string.select_pass_plan), false);
                    } else if (!CheckInternet.isInternetOn(getActivity())) {
                        DialogConstant.showInternetNotWorking(getActivity());
                    } else {
                        Intent intent = new Intent(getActivity(), EnterCardDetails.class);
                        intent.putExtra(IntentKeys.COMING_FOR.getKey(), IntentKeys.CHANGE_MY_PASS_PLAN.getKey());
                        // The PlanModel goes in as an extra directly, which this putExtra accepts
                        // only for a Serializable or Parcelable value.
                        intent.putExtra(IntentKeys.PLAN_DETAIL.getKey(), selectedPlanModel);
                        startActivity(intent);
                    }
                    break;
                // Reached only when the icon has a listener, that is, when a monthly pass plan
                // text is stored.
                case R.id.infoPlan:
                    showInfo();
                    break;
            }
        }
    };

    /**
     * The monthly pass plan text in the terms dialog; only the close icon dismisses it.
     */
    private void showInfo() {
        // Declared final so the close listener below can reference it to dismiss.
        final Dialog alert = new Dialog(getActivity());
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
        // A transparent window background replaces the default dialog background colour.
        alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alert.setContentView(R.layout.dialog_terms_signup);
        TextView header = (TextView) alert.findViewById(R.id.terms_header);
        header.setText(getResources().getString(R.string.wash_plan));
        TextView text = (TextView) alert.findViewById(R.id.terms_text);
        // Read from preferences each time the dialog opens, so it shows the text currently stored.
        text.setText(DRBRememberMePreference.getInstance(getActivity()).getValue(PreferenceKeys.MONTHLY_PASS_PLANS));
        alert.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });
        alert.show();
    }
}
