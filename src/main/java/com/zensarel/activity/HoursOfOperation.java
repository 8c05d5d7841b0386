/*
 * Lists a car-wash location's opening hours, one row per day. onCreate attaches a RecyclerView
 * over the shared listOfTiming list. If a connection is available, it then asks the WLM service
 * for the location by organisation code and the LOCATION_ID extra. The callback parses the reply
 * into HoursOfOperationModel rows, refills the list in place and notifies the adapter. Without a
 * connection, only a dialog is shown and the list stays empty.
 */
package com.zensarel.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensarel.R;
import com.zensarel.adapter.HoursOfOperationAdapter;
import com.zensarel.data.HoursOfOperationModel;
import com.zensarel.utility.ActivityUtils;
import com.zensarel.utility.CheckInternet;
import com.zensarel.utility.CustomProgressBar;
import com.zensarel.utility.DialogConstant;
import com.zensarel.utility.HTTPKeys;
import com.zensarel.utility.HelperMethods;
import com.zensarel.utility.IntentKeys;
import com.zensarel.webservice.APIFactoryWLM;
import com.zensarel.webservice.EndPointInterfaceWLM;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The week of opening hours of the car-wash location named by the LOCATION_ID extra, loaded from
 * its WLM location record.
 */
public class HoursOfOperation extends AppCompatActivity {

    private Toolbar toolBar;
    private ImageView moveToHome, moveBack;
    private TextView headerTitle;
    private RecyclerView recyclerViewHours;
    private HoursOfOperationAdapter hoursOfOperationAdapter;
    /**
     * This list is shared with the adapter. It is cleared and refilled but never replaced, so the
     * adapter always sees the same object.
     */
    private ArrayList<HoursOfOperationModel> listOfTiming = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context newBase) {
        // Calligraphy needs the wrapped context to apply its fonts to this screen's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hours_of_operation);
        // The adapter must be attached before the request starts, because the callback only
        // notifies it and never sets it.
        initViews();
        if (CheckInternet.isInternetOn(HoursOfOperation.this)) {
            callGetLocationAPI(getIntent().getStringExtra(IntentKeys.LOCATION_ID.getKey()));
        } else {
            DialogConstant.showInternetNotWorking(HoursOfOperation.this);
        }
    }

    private void initViews() {
        toolBar = findViewById(R.id.common_tool_bar);
        moveToHome = toolBar.findViewById(R.id.image_view_home);
        moveToHome.setOnClickListener(listener);
        moveBack = toolBar.findViewById(R.id.image_view_back);
        moveBack.setOnClickListener(listener);
        headerTitle = toolBar.findViewById(R.id.header_title);
        headerTitle.setText(getResources().getString(R.string.tool_bar_header_hours_of_operation));

        recyclerViewHours = findViewById(R.id.recycler_view_hours_of_operation);
        recyclerViewHours.setLayoutManager(new LinearLayoutManager(this));
        // The adapter receives the list itself, so later changes to listOfTiming become visible
        // after notifyDataSetChanged.
        hoursOfOperationAdapter = new HoursOfOperationAdapter(HoursOfOperation.this, listOfTiming);
        recyclerViewHours.setAdapter(hoursOfOperationAdapter);
    }

    /**
     * Each OperationofHours entry of the location ({Day, StartTime, EndTime}) becomes one row.
     */
    private void callGetLocationAPI(String locationId) {
        // The bar is hidden on every outcome of the call: first thing in onResponse and in
        // onFailure.
        CustomProgressBar.showProgressBar(HoursOfOperation.this, false);
        Call<ResponseBody> call = APIFactoryWLM.getRetrofitClientWLM(HoursOfOperation.this).create(EndPointInterfaceWLM.class)
                .getLocation(getResources().getString(R.string.api_organisation_code), locationId);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                CustomProgressBar.hideProgressBar();
                // Non-2xx replies are passed to HelperMethods for reporting. A 2xx reply other
                // than 200 matches neither branch and leaves the list as it was.
                if (!response.isSuccessful()) {
                    try {
                        HelperMethods.responseNotSuccessful(response, HoursOfOperation.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (response.code() == 200) {
                    try {
                        JSONArray hours = new JSONObject(HelperMethods.responseYesSuccessful(response))
                                .getJSONArray("OperationofHours");
                        // Clearing first stops the rows from doubling if the list already holds
                        // entries.
                        listOfTiming.clear();
                        for (int i = 0; i < hours.length(); i++) {
                            JSONObject day = hours.getJSONObject(i);
                            // For example, {"Day":"Monday","StartTime":"08:00","EndTime":"18:00"}
                            // becomes one model holding those three strings, in that order.
                            listOfTiming.add(new HoursOfOperationModel(day.getString("Day"),
                                    day.getString("StartTime"), day.getString("EndTime")));
                        }
                        // One full refresh after the loop, rather than per-item notices, because
                        // the whole list was replaced.
                        hoursOfOperationAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        Log.e("DRB", e.toString());
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                CustomProgressBar.hideProgressBar();
                // Used when no HTTP reply arrives at all, for example when the connection drops
                // mid-request. It shows the generic Retrofit failure message.
                DialogConstant.showErrorMessageHTTP(HoursOfOperation.this, HTTPKeys.RETROFIT_FAILURE);
            }
        });
    }

    /**
     * Back closes only this screen, while home goes to the menu through ActivityUtils.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.image_view_back:
                    finish();
                    break;
                case R.id.image_view_home:
                    ActivityUtils.getInstance().moveToMenuScreen(HoursOfOperation.this);
                    break;
            }
        }
    };
}
