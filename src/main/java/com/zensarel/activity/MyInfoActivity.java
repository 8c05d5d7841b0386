/*
 * Shows the customer's profile. On create it loads the customer code, last name and creation type
 * from preferences, binds the toolbar and profile text views, and fetches the customer record from
 * the web service if the device is online. A successful response is copied field by field into
 * preferences. setData then fills the screen from those stored values, so preferences are the
 * state shared by fetching and display. Tapping edit opens MyInfoUpdateActivity for a result; when
 * it returns the update result code, preferences are reread and the fetch runs again. The back
 * icon finishes this screen, and the home icon goes to the menu.
 */
package com.zensarel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensarel.R;
import com.zensarel.data.constant.Constants;
import com.zensarel.data.preference.DRBPreference;
import com.zensarel.data.preference.PreferenceKeys;
import com.zensarel.utility.ActivityUtils;
import com.zensarel.utility.CheckInternet;
import com.zensarel.utility.CustomProgressBar;
import com.zensarel.utility.DialogConstant;
import com.zensarel.utility.HTTPKeys;
import com.zensarel.utility.HelperMethods;
import com.zensarel.webservice.APIFactoryDRB;
import com.zensarel.webservice.EndPointInterfaceDRB;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MyInfoActivity extends AppCompatActivity {

    private Toolbar toolBar;
    private ImageView moveToHome;
    private ImageView moveBack;
    private ImageView imageViewHome;
    private TextView headerTitle;

    /**
     * Clickable text that opens the edit screen; it shares the single click listener with the
     * toolbar icons.
     */
    private TextView editInfo;

    private TextView textName;
    private TextView textEmail;
    private TextView textPhone;
    private TextView textAddress;
    private TextView textCountry;
    private TextView textState;
    private TextView textCity;
    private TextView textZipCode;

    // customer code and id is taken from preference
    private String customerID = "";
    /**
     * Filled by getCustomerPreference and used both as a URL path segment and as the request
     * argument in callGetCustomerInfo.
     */
    private String customerCode = "";
    /**
     * Used only for customers whose creation type is not permanent, as the last-name path segment
     * and request argument. It is refreshed from the response's last name through
     * CUSTOMER_LAST_NAME.
     */
    private String customerLastName = "";
    /**
     * Compared with the literal "CREATION_TYPE_PERMANENT" to choose between the code-only lookup
     * and the code-plus-last-name lookup; any other value, including an empty one, takes the
     * second path.
     */
    private String customerCreationType = "";


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply its configured fonts to the
        // views this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_info);

        // Preferences must be read before the fetch, because callGetCustomerInfo builds its URL
        // and request arguments from these fields.
        getCustomerPreference();
        
        // Views are bound before the request starts, so setData has text views to fill when the
        // response arrives.
        initViews();

        // When offline, only the dialog is shown and setData is never reached, so the profile
        // fields stay as the layout defines them.
        if (CheckInternet.isInternetOn(MyInfoActivity.this)) {
            callGetCustomerInfo();
        } else {
            DialogConstant.showInternetNotWorking(MyInfoActivity.this);
        }

    }

    /**
     * getCustomerPreference
     */
    private void getCustomerPreference() {
        // Of these four keys, only CUSTOMER_LAST_NAME is also written by the response handler in
        // callGetCustomerInfo, so a later reread picks up the server's last name.
        customerID = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_ID_KEY);
        customerCode = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_CODE_KEY);
        customerLastName = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_LAST_NAME);
        customerCreationType = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_CREATION_TYPE);
    }


    /**
     * initViews
     */
    private void initViews() {

        // The home icon, back icon and header title are looked up inside the shared toolbar
        // layout. Every clickable view is given the same listener field, which switches on view
        // id.
        toolBar = (Toolbar) findViewById(R.id.common_tool_bar);
        moveToHome = (ImageView) toolBar.findViewById(R.id.image_view_home);
        moveToHome.setOnClickListener(listener);

        moveBack = (ImageView) toolBar.findViewById(R.id.image_view_back);
        moveBack.setOnClickListener(listener);

        headerTitle = (TextView) toolBar.findViewById(R.id.header_title);
        headerTitle.setText(getResources().getString(R.string.tool_bar_header_my_info));

        editInfo = (TextView) findViewById(R.id.text_view_edit_info);
        editInfo.setOnClickListener(listener);

        textName = (TextView) findViewById(R.id.textView_name);
        textAddress = (TextView) findViewById(R.id.textView_address);

        textPhone = (TextView) findViewById(R.id.textView_phone);
        textEmail = (TextView) findViewById(R.id.textView_email);
        textAddress = (TextView) findViewById(R.id.textView_address);
        textCountry = (TextView) findViewById(R.id.textView_country);
        textState = (TextView) findViewById(R.id.textView_state);
        textCity = (TextView) findViewById(R.id.textView_city);
        textZipCode = (TextView) findViewById(R.id.textView_zip_code);

    }


    /**
     * call Getting Customer Information
     */
    private void callGetCustomerInfo() {

        // The method checks connectivity itself, so it shows the offline dialog instead of sending
        // a request even when a caller has not checked.
        if (!CheckInternet.isInternetOn(MyInfoActivity.this)) {
            DialogConstant.showInternetNotWorking(MyInfoActivity.this);
        } else {
            // The progress bar is shown before the URL is built; the response and failure
            // callbacks below hide it.
            CustomProgressBar.showProgressBar(this, false);

            String baseURL = null;
            try {
                // For a permanent customer with code C, the URL is the site_watch_api_environment
                // string plus "/customer/" plus the URL-encoded result of encodeCustomerCode(C).
                // Any other creation type gives "/customer/<encoded code>/<encoded
                // encodeLastName(lastName)>". URL-encoding keeps characters such as spaces or '/'
                // from breaking the path.
                if (customerCreationType.equals("CREATION_TYPE_PERMANENT")) {

                    baseURL = getResources().getString(R.string.site_watch_api_environment) + "/customer/"
                            + URLEncoder.encode(HelperMethods.encodeCustomerCode(customerCode), "UTF-8");
                } else {
                    
                    baseURL = getResources().getString(R.string.site_watch_api_environment) + "/customer/"
                            + URLEncoder.encode(customerCode, "UTF-8") + "/"
                            + URLEncoder.encode(HelperMethods.encodeLastName(customerLastName));
                }

            } catch (UnsupportedEncodingException e) {
                CustomProgressBar.hideProgressBar();
            }

            // The Retrofit client takes the customer-specific URL as its base and the "GET" method
            // string. The endpoint interface then supplies the call, chosen by the same
            // creation-type test used for the URL.
            Retrofit retrofit = APIFactoryDRB.getRetrofitClientDRB(MyInfoActivity.this, "GET", baseURL, null);
            EndPointInterfaceDRB api = retrofit.create(EndPointInterfaceDRB.class);
            Call<ResponseBody> response = null;

            if (customerCreationType.equals("CREATION_TYPE_PERMANENT")) {
                response = api.getPermanentCustomerInfo(customerCode);
            } else {
                response = api.getCustomerInfo(customerCode, customerLastName);
            }

            // enqueue sends the request asynchronously. On Android, Retrofit delivers onResponse
            // and onFailure on the main thread, which is why they can update views and show
            // dialogs directly.
            response.enqueue(new retrofit2.Callback<ResponseBody>() {

                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                    if (response.isSuccessful()) {

                        // Only status 200 is parsed. responseYesSuccessful turns the body into
                        // text, which must be a JSON object holding a "Customer" object; otherwise
                        // nothing is stored or displayed.
                        if (response.code() == 200) {
                            try {
                                CustomProgressBar.hideProgressBar();
                                JSONObject resultJSON = new JSONObject(HelperMethods.responseYesSuccessful(response));

                                if (resultJSON.has("Customer")) {
                                    JSONObject responseObject = resultJSON.getJSONObject("Customer");

                                    // Each JSON field name comes from the PreferenceKeys
                                    // constant's getKey(), so one constant names both the response
                                    // field and the stored preference.
                                    if (responseObject.has(PreferenceKeys.CODE.getKey())) {
                                        DRBPreference.getInstance(MyInfoActivity.this).addValue(PreferenceKeys.CODE,
                                                responseObject.optString(PreferenceKeys.CODE.getKey()));
                                    }
                                    if (responseObject.has(PreferenceKeys.CUSTOMER_ID.getKey())) {
                                        DRBPreference.getInstance(MyInfoActivity.this).addValue(PreferenceKeys.CUSTOMER_ID,
                                                responseObject.optString(PreferenceKeys.CUSTOMER_ID.getKey()));
                                    }
                                    if (responseObject.has(PreferenceKeys.FIRST_NAME.getKey())) {
                                        DRBPreference.getInstance(MyInfoActivity.this).addValue(PreferenceKeys.FIRST_NAME,
                                                responseObject.optString(PreferenceKeys.FIRST_NAME.getKey()));
                                    }
                                    // The last name is also stored under CUSTOMER_LAST_NAME, which
                                    // getCustomerPreference reads. The next lookup for a
                                    // non-permanent customer therefore builds its URL with the
                                    // server's last name.
                                    if (responseObject.has(PreferenceKeys.LAST_NAME.getKey())) {
                                        DRBPreference.getInstance(MyInfoActivity.this).addValue(PreferenceKeys.LAST_NAME,
                                                responseObject.optString(PreferenceKeys.LAST_NAME.getKey()));

                                        DRBPreference.getInstance(MyInfoActivity.this).addValue(PreferenceKeys.CUSTOMER_LAST_NAME,
                                                responseObject.optString(PreferenceKeys.LAST_NAME.getKey()));
                                    }

                                    // Unlike the other fields, the middle initial (and ADDRESS2
                                    // below) is removed from preferences when absent, so a value
                                    // from an earlier response cannot reappear in the name or
                                    // address line.
                                    if (responseObject.has(PreferenceKeys.MI.getKey())) {
                                        DRBPreference.getInstance(MyInfoActivity.this).addValue(PreferenceKeys.MI,
                                                responseObject.optString(PreferenceKeys.MI.getKey()));
                                    } else {
                                        DRBPreference.getInstance(MyInfoActivity.this).removeValue(PreferenceKeys.MI);
                                    }
                                    if (responseObject.has(PreferenceKeys.EMAIL.getKey())) {
                                        DRBPreference.getInstance(MyInfoActivity.this).addValue(PreferenceKeys.EMAIL,
                                                responseObject.optString(PreferenceKeys.EMAIL.getKey()));
                                    }
                                    if (responseObject.has(PreferenceKeys.PRIMARY_PHONE.getKey())) {
                                        DRBPreference.getInstance(MyInfoActivity.this).addValue(PreferenceKeys.PRIMARY_PHONE,
                                                responseObject.optString(PreferenceKeys.PRIMARY_PHONE.getKey()));
                                    }
                                    if (responseObject.has(PreferenceKeys.ADDRESS1.getKey())) {
                                        DRBPreference.getInstance(MyInfoActivity.this).addValue(PreferenceKeys.ADDRESS1,
                                                responseObject.optString(PreferenceKeys.ADDRESS1.getKey()));
                                    }
                                    if (responseObject.has(PreferenceKeys.ADDRESS2.getKey())) {
                                        DRBPreference.getInstance(MyInfoActivity.this).addValue(PreferenceKeys.ADDRESS2,
                                                responseObject.optString(PreferenceKeys.ADDRESS2.getKey()));
                                    } else {
                                        DRBPreference.getInstance(MyInfoActivity.this).removeValue(PreferenceKeys.ADDRESS2);
                                    }
                                    if (responseObject.has(PreferenceKeys.STATE.getKey())) {
                                        DRBPreference.getInstance(MyInfoActivity.this).addValue(PreferenceKeys.STATE,
                                                responseObject.optString(PreferenceKeys.STATE.getKey()));
                                    }
                                    if (responseObject.has(PreferenceKeys.COUNTRY.getKey())) {
                                        DRBPreference.getInstance(MyInfoActivity.this).addValue(PreferenceKeys.COUNTRY,
                                                responseObject.optString(PreferenceKeys.COUNTRY.getKey()));
                                    }
                                    if (responseObject.has(PreferenceKeys.CITY.getKey())) {
                                        DRBPreference.getInstance(MyInfoActivity.this).addValue(PreferenceKeys.CITY,
                                                responseObject.optString(PreferenceKeys.CITY.getKey()));
                                    }
                                    if (responseObject.has(PreferenceKeys.ZIP_EXT.getKey())) {
                                        DRBPreference.getInstance(MyInfoActivity.this).addValue(PreferenceKeys.ZIP_EXT,
                                                responseObject.optString(PreferenceKeys.ZIP_EXT.getKey()));
                                    }
                                    if (responseObject.has(PreferenceKeys.DO_NOT_MAIL.getKey())) {
                                        DRBPreference.getInstance(MyInfoActivity.this).addValue(PreferenceKeys.DO_NOT_MAIL,
                                                responseObject.optString(PreferenceKeys.DO_NOT_MAIL.getKey()));
                                    }
                                    // setData runs only after every field is stored, because it
                                    // reads all values back from preferences rather than from this
                                    // JSON.
                                    setData();
                                }

                            } catch (JSONException e) {
                                // A malformed body is only logged; the progress bar was already
                                // hidden above, so the screen keeps whatever it showed before.
                                e.printStackTrace();
                            }
                        }

                    } else if (!response.isSuccessful()) {
                        // For a status outside 200–299, the bar is hidden and
                        // responseNotSuccessful handles the error with this activity as context;
                        // anything it throws is only logged.
                        CustomProgressBar.hideProgressBar();
                        try {
                            HelperMethods.responseNotSuccessful(response, MyInfoActivity.this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // Transport-level failures end the load with the generic HTTP error dialog
                    // selected by RETROFIT_FAILURE.
                    CustomProgressBar.hideProgressBar();
                    DialogConstant.showErrorMessageHTTP(MyInfoActivity.this, HTTPKeys.RETROFIT_FAILURE);
                }
            });
        }
    }


    /**
     * setData
     * - masking phone number
     */
    private void setData() {

        // Every field is read from preferences, so a field missing from this response shows its
        // last stored value.
        String code = DRBPreference.getInstance(this).getValue(PreferenceKeys.CODE);
        String customerID = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_ID);
        String firstName = DRBPreference.getInstance(this).getValue(PreferenceKeys.FIRST_NAME);
        String lastName = DRBPreference.getInstance(this).getValue(PreferenceKeys.LAST_NAME);
        String middleInitial = DRBPreference.getInstance(this).getValue(PreferenceKeys.MI);

        // Example: first name "First", middle initial "M" and last name "Last" give "First M
        // Last"; with an empty middle initial the result is "First Last", with no double space.
        if (!middleInitial.equals("")) {
            textName.setText(firstName + " " + middleInitial + " " + lastName);
        } else {
            textName.setText(firstName + " " + lastName);
        }

        String email = DRBPreference.getInstance(this).getValue(PreferenceKeys.EMAIL);
        textEmail.setText(email);

        String primaryPhoneNumber = DRBPreference.getInstance(this).getValue(PreferenceKeys.PRIMARY_PHONE);
        // Only the masked form returned by maskPhoneNumber is displayed; the unmasked number stays
        // in preferences.
        String maskedPhoneNumber = HelperMethods.maskPhoneNumber(primaryPhoneNumber);
        textPhone.setText(maskedPhoneNumber);

        String address1 = DRBPreference.getInstance(this).getValue(PreferenceKeys.ADDRESS1);
        String address2 = DRBPreference.getInstance(this).getValue(PreferenceKeys.ADDRESS2);
        // Example: "12 Main St" and "Apt 4" display as "12 Main St, Apt 4"; an empty second line
        // displays the first line alone, with no trailing comma.
        if (address2.equals("")) {
            textAddress.setText(address1);
        } else {
            textAddress.setText(address1 + ", " + address2);
        }

        String country = DRBPreference.getInstance(this).getValue(PreferenceKeys.COUNTRY);
        textCountry.setText(country);

        String state = DRBPreference.getInstance(this).getValue(PreferenceKeys.STATE);
        textState.setText(state);

        String city = DRBPreference.getInstance(this).getValue(PreferenceKeys.CITY);
        textCity.setText(city);

        String zipExt = DRBPreference.getInstance(this).getValue(PreferenceKeys.ZIP_EXT);
        textZipCode.setText(zipExt);

        String doNotMail = DRBPreference.getInstance(this).getValue(PreferenceKeys.DO_NOT_MAIL);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a return from the edit screen started with REQ_CODE_FOR_EDIT_MY_INFO that carries
        // RES_CODE_FOR_UPDATE_MY_INFO triggers a reload; any other result leaves the displayed
        // data unchanged.
        if (requestCode == Constants.REQ_CODE_FOR_EDIT_MY_INFO && resultCode == Constants.RES_CODE_FOR_UPDATE_MY_INFO) {

            if (CheckInternet.isInternetOn(MyInfoActivity.this)) {

                // Preferences are reread before the fetch, so the request uses the values stored
                // now rather than those captured in onCreate.
                getCustomerPreference();

                callGetCustomerInfo();
            } else {
                DialogConstant.showInternetNotWorking(MyInfoActivity.this);
            }
        }
    }


    /**
     * listener
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {

                case R.id.image_view_back:
                    finish();
                    break;

                case R.id.image_view_home:
                    // Home goes to the menu screen through ActivityUtils, whereas back only
                    // finishes this activity.
                    ActivityUtils.getInstance().moveToMenuScreen(MyInfoActivity.this);
                    break;

                case R.id.text_view_edit_info:

                    // The edit screen opens only when online. It is started for a result so that
                    // onActivityResult can refresh the profile after an update.
                    if (CheckInternet.isInternetOn(MyInfoActivity.this)) {

                        Intent i = new Intent(MyInfoActivity.this, MyInfoUpdateActivity.class);
                        startActivityForResult(i, Constants.REQ_CODE_FOR_EDIT_MY_INFO);

                    } else {
                        DialogConstant.showInternetNotWorking(MyInfoActivity.this);
                    }
                    break;
            }
        }
    };


}
