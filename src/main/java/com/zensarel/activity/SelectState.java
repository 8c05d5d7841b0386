/*
 * Downloads state records with getAllStates and shows them as a tappable list, either as distinct
 * countries or as "State, Country" rows, depending on the COMING_FOR extra. initViews builds the
 * adapter around finalListForAdapter. The Retrofit callback then fills listOfStates, refills that
 * same list in place, notifies the adapter and attaches the row click handler. A tap returns the
 * chosen values with RES_CODE_SELECTED and finishes. Without a connection, a dialog is shown
 * instead and the list stays empty.
 */
package com.zensarel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensarel.R;
import com.zensarel.adapter.SelectStateAdapter;
import com.zensarel.data.SelectStateModel;
import com.zensarel.data.constant.Constants;
import com.zensarel.utility.CheckInternet;
import com.zensarel.utility.CustomProgressBar;
import com.zensarel.utility.DialogConstant;
import com.zensarel.utility.HTTPKeys;
import com.zensarel.utility.HelperMethods;
import com.zensarel.utility.IntentKeys;
import com.zensarel.utility.JSONResponseHelper;
import com.zensarel.webservice.APIFactoryWLM;
import com.zensarel.webservice.EndPointInterfaceWLM;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SelectState extends AppCompatActivity {


    private TextView headerSelectState;
    private RecyclerView recyclerViewState;
    private LinearLayoutManager linearLayoutManager;
    private SelectStateAdapter selectStateAdapter;
    /**
     * Parsed records in response order; in state mode their indexes line up with the adapter rows.
     */
    private ArrayList<SelectStateModel> listOfStates;
    private ImageView close;
    /**
     * Stays "" unless the intent gives a non-empty value, and "" matches neither list key.
     */
    private String comingFor = "";
    /**
     * Shared with the adapter by reference, so it is cleared and refilled rather than replaced.
     */
    private ArrayList<String> finalListForAdapter;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_state);
        // The intent must be read before initViews, which picks the header from comingFor.
        // initViews must in turn run before the API call, whose callback writes into the lists and
        // adapter it creates.
        getValuesFromIntent();
        initViews();
        /*
         *  This is a check for internet and calling the API.
          */
        if (CheckInternet.isInternetOn(this)) {
            callGetStatesAPI();
        } else {
            DialogConstant.showInternetNotWorking(this);
        }
    }

    /*
    *   This method retrieves all the data that comes in Intent.
    *   comingFor: This is used to decide whether it is the list of States or Country,
    *   because this class is used at two places for two different purposes.
     */
    private void getValuesFromIntent() {
        if (getIntent() != null) {
            if (getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()) != null) {
                if (!getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()).equals("")) {
                    comingFor = getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey());
                }
            }
        }
    }

    /*
    *  This is the API to call to get the all the States and Countries.
     */
    private void callGetStatesAPI() {
        CustomProgressBar.showProgressBar(this, false);
        // Retrofit delivers enqueue callbacks on the main thread, so the callback below can touch
        // views and the adapter directly.
        Retrofit retrofit = APIFactoryWLM.getRetrofitClientWLM(this);
        EndPointInterfaceWLM endPointInterface = retrofit.create(EndPointInterfaceWLM.class);
        Call<ResponseBody> call = endPointInterface.getAllStates();
        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                if (response.isSuccessful()) {
                    // Only a 200 response is parsed; any other successful code falls through with
                    // no list update.
                    if (response.code() == 200) {
                        try {
                            CustomProgressBar.hideProgressBar();
                            // The body text from responseYesSuccessful is parsed as a JSON array
                            // and passed through JSONResponseHelper.filterStates before use.
                            JSONArray jsonArray = JSONResponseHelper.filterStates(new JSONArray(HelperMethods.responseYesSuccessful(response)));
                            // LinkedHashSet drops repeated countries but keeps first-seen order:
                            // records Ohio/USA, Ontario/Canada and Texas/USA give USA, Canada.
                            LinkedHashSet<String> countries = new LinkedHashSet<>();
                            ArrayList<String> statesWithCountry = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                SelectStateModel model = new SelectStateModel();
                                // Each record must have State, Statecode and Country keys. A
                                // missing key throws JSONException, which skips the rest of the
                                // loop and the list update below.
                                model.setState(jsonArray.getJSONObject(i).getString("State"));
                                model.setStateCode(jsonArray.getJSONObject(i).getString("Statecode"));
                                model.setCountry(jsonArray.getJSONObject(i).getString("Country"));
                                countries.add(jsonArray.getJSONObject(i).getString("Country"));
                                // Built in the same loop as listOfStates, so row i of the state
                                // list is entry i of listOfStates.
                                statesWithCountry.add(jsonArray.getJSONObject(i).getString("State") + ", " + jsonArray.getJSONObject(i).getString("Country"));
                                listOfStates.add(model);
                            }
                            // Any other comingFor value leaves the adapter list empty.
                            if (comingFor.equals(IntentKeys.COUNTRY_LIST.getKey())) {
                                finalListForAdapter.clear();
                                finalListForAdapter.addAll(countries);
                            } else if (comingFor.equals(IntentKeys.STATE_LIST.getKey())) {
                                finalListForAdapter.clear();
                                finalListForAdapter.addAll(statesWithCountry);
                            }
                            selectStateAdapter.notifyDataSetChanged();
                            // The click handler is attached only once data has arrived.
                            setList();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                } else if (!response.isSuccessful()) {
                    CustomProgressBar.hideProgressBar();
                    try {
                        // Error responses are handed to responseNotSuccessful with this activity
                        // as context; anything it throws is only logged.
                        HelperMethods.responseNotSuccessful(response, SelectState.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                CustomProgressBar.hideProgressBar();
                // Network and conversion failures end here: the progress bar is hidden and the
                // RETROFIT_FAILURE message is shown.
                DialogConstant.showErrorMessageHTTP(SelectState.this, HTTPKeys.RETROFIT_FAILURE);
            }
        });
    }

    /*
    *  This method sets the onClickListener
    *  of the RV and getting the value passed on
    *  to the next page.
     */
    private void setList() {
        selectStateAdapter.setOnCardItemClickListener(new SelectStateAdapter.CustomItemClickListener() {
            @Override
            public void onCardItemClick(View view, int position) {
                Intent intent = new Intent();
                // A state row returns its record's state code and country, a country row the
                // tapped country under both keys, with result code 110.
                boolean country = comingFor.equals(IntentKeys.COUNTRY_LIST.getKey());
                // Country mode reads the tapped row from the adapter list. State mode reads
                // listOfStates at the same position, which relies on the two lists being built in
                // step.
                intent.putExtra(IntentKeys.SELECTED.getKey(), country ? finalListForAdapter.get(position) : listOfStates.get(position).getStateCode());
                intent.putExtra(IntentKeys.SELECTED_STATE_AND_COUNTRY.getKey(), country ? finalListForAdapter.get(position) : listOfStates.get(position).getCountry());
                setResult(Constants.RES_CODE_SELECTED, intent);
                finish();
            }
        });
    }

    /*
    *   This method intializes the layout items.
    *   Layout item like imageview, recycler view and arraylist of below data types.
    *   1. List<SelectStateModel> to get the data from API call.
    *   2. List<String> to populate and pass it to an adapter.
     */
    private void initViews() {
        finalListForAdapter = new ArrayList<>();
        headerSelectState = (TextView) findViewById(R.id.header_select_state);
        if (comingFor.equals(IntentKeys.COUNTRY_LIST.getKey())) {
            headerSelectState.setText(getResources().getString(R.string.header_select_country));
        } else if (comingFor.equals(IntentKeys.STATE_LIST.getKey())) {
            headerSelectState.setText(getResources().getString(R.string.header_select_state));
        }
        recyclerViewState = (RecyclerView) findViewById(R.id.recycler_view_state);
        linearLayoutManager = new LinearLayoutManager(this);
        recyclerViewState.setLayoutManager(linearLayoutManager);
        recyclerViewState.setItemAnimator(new DefaultItemAnimator());
        // Tells the RecyclerView that adapter changes do not alter its own size, so refilling the
        // list does not trigger a resize.
        recyclerViewState.setHasFixedSize(true);
        listOfStates = new ArrayList<>();
        selectStateAdapter = new SelectStateAdapter(this, finalListForAdapter);
        recyclerViewState.setAdapter(selectStateAdapter);
        close = (ImageView) findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing this way returns no result to the caller.
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
