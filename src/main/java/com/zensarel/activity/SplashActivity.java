/*
 * Decides at launch whether the app can go on. Online, it fetches the organisation settings,
 * copies each returned field whose name matches a PreferenceKeys text into
 * DRBRememberMePreference, sets the fetched mark, and always moves on to GetStartedActivity.
 * Offline, it moves on only if an earlier launch set that mark; otherwise it shows the no-internet
 * dialog and stays.
 */
package com.zensarel.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.zensarel.R;
import com.zensarel.data.preference.DRBRememberMePreference;
import com.zensarel.data.preference.PreferenceKeys;
import com.zensarel.utility.ActivityUtils;
import com.zensarel.utility.CheckInternet;
import com.zensarel.utility.CustomProgressBar;
import com.zensarel.utility.DialogConstant;
import com.zensarel.utility.HelperMethods;
import com.zensarel.webservice.APIFactoryWLM;
import com.zensarel.webservice.EndPointInterfaceWLM;

import org.json.JSONObject;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Launcher. Loads the car wash's texts from WLM into DRBRememberMePreference, each under its
 * field name, then opens the intro slides.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to the views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (CheckInternet.isInternetOn(this)) {
            callOrganisationSettingsAPI();
        } else if (DRBRememberMePreference.getInstance(this).getValue(PreferenceKeys.CALLED_API_ON_SPLASH).equals(PreferenceKeys.YES.getKey())) {
            // The texts of an earlier start are still stored.
            moveToGetStarted();
        } else {
            DialogConstant.showInternetNotWorking(this);
        }
    }

    private void callOrganisationSettingsAPI() {
        CustomProgressBar.showProgressBar(this, false);
        EndPointInterfaceWLM apiService = APIFactoryWLM.getRetrofitClientWLM(this).create(EndPointInterfaceWLM.class);
        // The organisation code comes from the string resources, so the build decides which
        // organisation's settings are fetched.
        Call<ResponseBody> call = apiService.getOrganisationSettings(getResources().getString(R.string.api_organisation_code));
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                CustomProgressBar.hideProgressBar();
                try {
                    // Only a 200 reply is stored; any other status, a parse error or a network
                    // failure still leads to moveToGetStarted, just without new texts.
                    if (response.code() == 200) {
                        JSONObject settings = new JSONObject(HelperMethods.responseYesSuccessful(response));
                        DRBRememberMePreference preference = DRBRememberMePreference.getInstance(SplashActivity.this);
                        // The field names are the PreferenceKeys texts that the screens read.
                        for (PreferenceKeys key : PreferenceKeys.values()) {
                            // Keys missing from the reply keep whatever value an earlier launch
                            // stored.
                            if (settings.has(key.getKey())) {
                                preference.addValue(key, settings.getString(key.getKey()));
                            }
                        }
                        // Set last, so a JSONException part way through the loop leaves the mark
                        // as it was, even though the keys read before the error were already
                        // stored.
                        preference.addValue(PreferenceKeys.CALLED_API_ON_SPLASH, PreferenceKeys.YES.getKey());
                    }
                } catch (Exception e) {
                    Log.e("DRB", e.toString());
                }
                moveToGetStarted();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                CustomProgressBar.hideProgressBar();
                Log.e("DRB", t.toString());
                moveToGetStarted();
            }
        });
    }

    private void moveToGetStarted() {
        ActivityUtils.getInstance().invokeActivity(SplashActivity.this, GetStartedActivity.class, true);
    }
}
