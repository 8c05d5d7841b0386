/*
 * Lists gifts the user can buy and passes the one they pick on to the recipient screen. Prices
 * come from two chained requests. callGETItemsAPI fetches the priced items, and only after it
 * parses does callGETWLMAGifts fetch the gift definitions and copy each gift's amount from the
 * item with the same slot number. Both requests share listOfItemsFromDRB and listOfGiftFromWLM.
 * The adapter renders listOfGiftFromWLM directly, so that list is changed in place and followed by
 * notifyDataSetChanged. The progress bar shown before the first request is hidden once the second
 * request finishes or when an error path is taken.
 */
package com.zensarel.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensarel.R;
import com.zensarel.activity.MenuScreen;
import com.zensarel.activity.RecipientDetail;
import com.zensarel.adapter.PlanAdapter;
import com.zensarel.data.ItemModel;
import com.zensarel.data.PlanModel;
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
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GiftFragment extends Fragment{


    private View viewForTheScreen;
    private RecyclerView recyclerViewPlans;
    private PlanAdapter planAdapter;
    private ImageView infoPlan;
    private MenuScreen menuScreen;
    /**
     * The adapter holds this same instance. It is filled and cleared in place and never reassigned
     * after initViews, or the adapter would keep showing the old list.
     */
    private ArrayList<PlanModel>listOfGiftFromWLM;
    private LinearLayoutManager linearLayoutManager;
    private TextView descriptionOfGifts;
    /**
     * Filled by the items response and read by the gifts response to price each gift. Because the
     * calls are chained, it is set before it is read.
     */
    private ArrayList<ItemModel>listOfItemsFromDRB;
    private TextView noItemsFound;
    private TextView nextButton;

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

    }

    @Override
    public void onAttachFragment(Fragment childFragment) {

        super.onAttachFragment(childFragment);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater mInflater, ViewGroup container, Bundle savedInstanceState) {

        // When offline, an error dialog is shown and no layout is inflated. The method then
        // returns the field as it stands, which is null on first creation.
        if (CheckInternet.isInternetOn(getActivity())) {

            viewForTheScreen = mInflater.inflate(R.layout.fragment_gift, container, false);
            initViews();

        } else {
            DialogConstant.showInternetNotWorking(getActivity());
        }

        return viewForTheScreen;
    }

    private void initViews() {

        infoPlan = (ImageView) viewForTheScreen.findViewById(R.id.infoPlan);



        // The info icon appears only when the stored gifts text is non-empty. showInfo displays
        // that same text.
        if(!DRBRememberMePreference.getInstance(getActivity()).getValue(PreferenceKeys.GIFTS).equals("")){

            infoPlan.setVisibility(View.VISIBLE);
            infoPlan.setOnClickListener(listenersForTheScreen);

        }else {

            infoPlan.setVisibility(View.GONE);
            infoPlan.setOnClickListener(null);
        }

        recyclerViewPlans = (RecyclerView) viewForTheScreen.findViewById(R.id.recycler_view_plans);
        // Created before the adapter so that the adapter and this fragment share one list.
        listOfGiftFromWLM=new ArrayList<>();

        nextButton = (TextView) viewForTheScreen.findViewById(R.id.next_button);

        nextButton.setOnClickListener(listenersForTheScreen);

        noItemsFound= (TextView) viewForTheScreen.findViewById(R.id.no_items_found);

        linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerViewPlans.setLayoutManager(linearLayoutManager);
        recyclerViewPlans.setItemAnimator(new DefaultItemAnimator());
        recyclerViewPlans.setHasFixedSize(true);

        planAdapter=new PlanAdapter(getActivity(),listOfGiftFromWLM);

        recyclerViewPlans.setAdapter(planAdapter);

        planAdapter.setOnCardItemClickListener(new PlanAdapter.CustomItemClickListener() {
            @Override
            public void onCardItemClick(View view, int position) {

                // Toggles the tapped gift and clears all the others, so at most one gift is
                // selected. With gift 2 selected, tapping 0 selects 0 and clears 2; tapping 0
                // again leaves none selected.
                for (int i = 0; i < listOfGiftFromWLM.size(); i++) {

                    if (i == position) {

                        if (listOfGiftFromWLM.get(position).isSelected()) {
                            listOfGiftFromWLM.get(position).setSelected(false);
                        } else if (!listOfGiftFromWLM.get(position).isSelected()) {
                            listOfGiftFromWLM.get(position).setSelected(true);
                        }
                    } else {

                        listOfGiftFromWLM.get(i).setSelected(false);
                    }
                }
                planAdapter.notifyDataSetChanged();
            }
        });

        // The items request, and through it the gifts request, starts only when online.
        if (CheckInternet.isInternetOn(getActivity())) {
            callGETItemsAPI();
        }
    }

    /*
   * -------------Call the DRB GET items API on (/items) using Retrofit----------------------
   * */
    private void callGETItemsAPI() {

        // The progress bar is hidden only at the end of the gifts request or on one of the error
        // paths of either request.
        CustomProgressBar.showProgressBar(getActivity(), false);

        String baseUrl = getActivity().getResources().getString(R.string.site_watch_api_environment);

        String url = baseUrl + "/items";

        APIFactoryDRB.getRetrofitClientDRB(getActivity(), "GET", url, null).create(EndPointInterfaceDRB.class).getItems().enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> responseRetrofit) {

                // The user may have left the screen; a fragment no longer attached has no activity.
                if (getActivity() == null) {
                    return;
                }

                if (responseRetrofit.isSuccessful()) {

                    // Only a 200 response body is parsed.
                    if (responseRetrofit.code() == 200) {

                        try {

                            JSONObject getItemsResponse = new JSONObject(HelperMethods.responseYesSuccessful(responseRetrofit));

                            // A new list is built for each response, so an earlier result is
                            // dropped.
                            listOfItemsFromDRB = new ArrayList<ItemModel>();

                            // Without an "Items" key the list stays empty. Gifts are still
                            // fetched, and every gift keeps the amount "0".
                            if (getItemsResponse.has("Items")) {

                                JSONArray orderedListOfItems = getItemsResponse.getJSONArray("Items");

                                for (int i = 0; i < orderedListOfItems.length(); i++) {

                                    ItemModel itemModel = new ItemModel();

                                    // getString throws JSONException for a missing key. That
                                    // aborts the whole parse, the gift call is never made and the
                                    // progress bar is hidden.
                                    itemModel.setAmount(orderedListOfItems.getJSONObject(i).getString("Amount"));
                                    itemModel.setItemName(orderedListOfItems.getJSONObject(i).getString("ItemName"));
                                    itemModel.setItemType(orderedListOfItems.getJSONObject(i).getString("ItemType"));
                                    itemModel.setSlotNumber(orderedListOfItems.getJSONObject(i).getString("SlotNumber"));

                                    listOfItemsFromDRB.add(itemModel);
                                }
                            }

                            // Chaining the gift request here guarantees the items list is complete
                            // before slot numbers are matched.
                            callGETWLMAGifts();

                        } catch (JSONException e) {

                            CustomProgressBar.hideProgressBar();
                            e.printStackTrace();
                        }
                    }

                } else if (!responseRetrofit.isSuccessful()) {

                    CustomProgressBar.hideProgressBar();

                    try {
                        HelperMethods.responseNotSuccessful(responseRetrofit, getActivity());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {

                // The user may have left the screen; a fragment no longer attached has no activity.
                if (getActivity() == null) {
                    return;
                }

                //hides the progress bar
                CustomProgressBar.hideProgressBar();

                DialogConstant.showErrorMessageHTTP(getActivity(), HTTPKeys.RETROFIT_FAILURE);
            }
        });
    }

    private void callGETWLMAGifts() {

        // Requests the "gifts" entry for the organisation code held in resources.
        APIFactoryWLM.getRetrofitClientWLM(getActivity()).create(EndPointInterfaceWLM.class).getConfigurableItemById(getActivity().getResources().getString(R.string.api_organisation_code), "gifts").enqueue(new Callback<ResponseBody>() {

            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {

                if (response.isSuccessful()) {

                    if (response.code() == 200) {

                        try {

                            // Cleared in place, because the adapter shares this list, so a repeat
                            // response replaces the gifts instead of appending to them.
                            listOfGiftFromWLM.clear();

                            // The body must be a JSON array. An object or malformed body throws a
                            // JSONException, which is handled in the catch below.
                            String jsonString = new JSONArray(HelperMethods.responseYesSuccessful(response)).toString();

                            if (!jsonString.equals("null") && !jsonString.equals("")) {

                                JSONArray jsonArray = new JSONArray(jsonString);

                                for (int index = 0; index < jsonArray.length(); index++) {

                                    //Gift
                                    String strItem = jsonArray.getJSONObject(index).getString("Item");
                                    String strSlotNumber = jsonArray.getJSONObject(index).getString("SlotNumber");
                                    String strTitle = jsonArray.getJSONObject(index).getString("Title");
                                    String strDescription = jsonArray.getJSONObject(index).getString("Description");
                                    String strNotes = jsonArray.getJSONObject(index).getString("Notes");
                                    String strGiftPassUrl = jsonArray.getJSONObject(index).getString("GiftPassURL");
                                    String strFreeWash = jsonArray.getJSONObject(index).getString("FreeWash");

                                    // Every gift starts with amount "0" and unselected. The loop
                                    // below overwrites the amount when it finds a matching item.
                                    PlanModel planModel = new PlanModel(strItem, strSlotNumber, strTitle, strDescription, strNotes, "0", strGiftPassUrl, false, strFreeWash);

                                    listOfGiftFromWLM.add(planModel);
                                }

                                // For each gift, the first item with an equal slot number sets the
                                // amount. A gift with slot "3" and an item with slot "3" and
                                // amount "25" gets "25". Gifts with no match keep "0".
                                for (int i = 0; i < listOfGiftFromWLM.size(); i++) {

                                    String strSlotNumberOfGift = listOfGiftFromWLM.get(i).getSlotNumber();

                                    for (int j = 0; j < listOfItemsFromDRB.size(); j++) {

                                        if (listOfItemsFromDRB.get(j).getSlotNumber().equals(strSlotNumberOfGift)) {

                                            listOfGiftFromWLM.get(i).setAmount(listOfItemsFromDRB.get(j).getAmount());
                                            break;
                                        }
                                    }
                                }
                            }

                            CustomProgressBar.hideProgressBar();

                            planAdapter.notifyDataSetChanged();

                            // The empty-list message shows when the array was empty, or when the
                            // body was "null" or empty.
                            if (listOfGiftFromWLM.size() == 0) {
                                noItemsFound.setVisibility(View.VISIBLE);
                            }else {
                                noItemsFound.setVisibility(View.GONE);
                            }

                        } catch (JSONException e1) {
                            CustomProgressBar.hideProgressBar();
                            // Gifts parsed before the failure are not yet priced, so none is shown.
                            listOfGiftFromWLM.clear();
                            planAdapter.notifyDataSetChanged();
                            noItemsFound.setVisibility(View.VISIBLE);
                            e1.printStackTrace();
                        }
                    }
                } else if (!response.isSuccessful()) {

                    // Only unsuccessful responses reach here. A successful response other than 200
                    // is left unparsed.
                    CustomProgressBar.hideProgressBar();

                    try {
                        HelperMethods.responseNotSuccessful(response, getActivity());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {

                // The user may have left the screen; a fragment no longer attached has no activity.
                if (getActivity() == null) {
                    return;
                }

                //hides the progress bar
                CustomProgressBar.hideProgressBar();

                DialogConstant.showErrorMessageHTTP(getActivity(), HTTPKeys.RETROFIT_FAILURE);
            }
        });
    }

    /**
     * One listener serves both the next button and the info icon, dispatching on the view id.
     */
    View.OnClickListener listenersForTheScreen=new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()){
                case R.id.next_button:

                    if (CheckInternet.isInternetOn(getActivity())){

                        Intent intent=null;
                        int selectedOptions = 0;

                        // Counts the selected gifts and builds the intent for the selected one.
                        // The card listener keeps at most one gift selected, so the intent carries
                        // that gift.
                        for (int i = 0; i < listOfGiftFromWLM.size(); i++) {

                            if (listOfGiftFromWLM.get(i).isSelected()) {

                                selectedOptions++;

                                String value=IntentKeys.GIFT.getKey();

                                intent = new Intent(getActivity(), RecipientDetail.class);
                                // COMING_FOR set to the GIFT key tells RecipientDetail which flow
                                // it is in, and PLAN_DETAIL carries the chosen PlanModel.
                                intent.putExtra(IntentKeys.COMING_FOR.getKey(), value);

                                PlanModel subscriptionOrDonationModel = listOfGiftFromWLM.get(i);

                                intent.putExtra(IntentKeys.PLAN_DETAIL.getKey(), subscriptionOrDonationModel);
                            }
                        }

                        //check Whether a user has selected or not
                        if (selectedOptions > 0) {
                            startActivity(intent);
                        } else {
                            DialogConstant.showValidationMessage(getActivity(), getResources().getString(R.string.select_gift), false);
                        }

                    }else {

                        DialogConstant.showInternetNotWorking(getActivity());
                    }

                    break;

                case R.id.infoPlan:
                    showInfo();
                    break;
            }
        }
    };

    /**
     * To show Info of Gift Info
     */
    private void showInfo() {

        // The dialog cannot be cancelled by back press or by an outside touch, so only the close
        // icon dismisses it.
        final Dialog alert = new Dialog(getActivity());
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
        alert.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Reuses the terms layout, setting its header to the gift purchase title and its body to
        // the stored gifts text.
        alert.setContentView(R.layout.dialog_terms_signup);

        TextView header=alert.findViewById(R.id.terms_header);

        String headerMessage=getActivity().getResources().getString(R.string.gift_purchase);
        header.setText(headerMessage);
        header.setVisibility(View.VISIBLE);


        TextView termsNDCText=alert.findViewById(R.id.terms_text);
        String infoGift=DRBRememberMePreference.getInstance(getActivity()).getValue(PreferenceKeys.GIFTS);

        termsNDCText.setText(infoGift);

        ImageView cancel=alert.findViewById(R.id.close);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });

        alert.show();
    }
}
