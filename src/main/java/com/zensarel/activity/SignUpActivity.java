/*
 * Finishes a registration by creating or confirming the customer on the server, then storing the
 * result locally and in synced datasets. Values flow from the extras into the form.
 * collectAndValidateInput reads them back into the str fields, callSaveCustomer sends them, and
 * saveCustomer stores the id, code and last name the server returned. Completion is counted by
 * pendingSyncs: each DataSynchronization reports through getDataSetAndRecord, and the menu opens
 * only when the count reaches zero. A failure only hides the progress bar. A state picked in
 * SelectState sets selectedCountryFromList, which the zip rule reads.
 */
package com.zensarel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.zensarel.R;
import com.zensarel.cognito.CognitoSyncClientManager;
import com.zensarel.cognito.DataSynchronization;
import com.zensarel.data.constant.Constants;
import com.zensarel.data.preference.DRBDataSet;
import com.zensarel.data.preference.DRBPreference;
import com.zensarel.data.preference.PreferenceKeys;
import com.zensarel.utility.CheckInternet;
import com.zensarel.utility.CustomProgressBar;
import com.zensarel.utility.DialogConstant;
import com.zensarel.utility.HTTPKeys;
import com.zensarel.utility.HelperMethods;
import com.zensarel.utility.IntentKeys;
import com.zensarel.webservice.APIFactoryDRB;
import com.zensarel.webservice.EndPointInterfaceDRB;

import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Last step of the registration. The customer's details are filled from the extras that
 * UpdateCustomerRecord passed and checked as on the edit-my-info screen. A new customer is created
 * with PUT /customer, a looked-up one is confirmed with POST /customer. The customer is then stored
 * as the five CUSTOMER dataset records LoginActivity reads at the next sign-in (and a looked-up
 * customer's plan as a CUSTOMER_PLAN record), synced, and the menu opens.
 */
public class SignUpActivity extends AppCompatActivity implements DataSynchronization.RefreshPage {

    /**
     * Creation type of a customer made here; only a looked-up customer is permanent.
     */
    private static final String CREATION_TYPE_TEMPORARY = "CREATION_TYPE_TEMPORARY";
    /**
     * These are compared with the country SelectState returns alongside a state. onActivityResult
     * ignores case, but the zip rule in collectAndValidateInput uses exact equals.
     */
    private final String CANADA = "Canada", USA = "USA";

    private Toolbar toolBar;
    private ImageView moveToHome, moveBack;
    private TextView headerTitle, buttonConfirm, selectCountryTextView, selectStateTextView;
    private EditText editFirstName, editLastName, editMiddleName, editAddress1, editAddress2, editEmail, editPhone, editCity, zipCode;

    /**
     * comingFor separates a social registration from a simple one, and comingFrom marks a
     * looked-up customer. comingFrom stays "" when its extra is missing, so isExistingCustomer
     * then returns false.
     */
    private String comingFor = "", comingFrom = "", strCustomerId = "";
    /**
     * These hold the trimmed values from the last confirm press. collectAndValidateInput fills
     * them and callSaveCustomer sends them.
     */
    private String strFirstName = "", strLastName = "", strMI = "", strEmail = "", strPhone = "", strAddress1 = "",
            strAddress2 = "", strState = "", strCity = "", strZip = "";
    /**
     * Country of the picked state. Until a state is picked neither country's zip rule applies.
     */
    private String selectedCountryFromList = "";
    /**
     * Number of dataset syncs still running; the menu opens when the last one reports back.
     */
    private int pendingSyncs = 0;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_info_update_acitvity);
        initViews();
        // The form is filled only after initViews has found every field.
        getValuesFromIntent();
    }

    private void initViews() {
        toolBar = findViewById(R.id.common_tool_bar);
        // There is no menu to go home to before the customer exists.
        moveToHome = toolBar.findViewById(R.id.image_view_home);
        // Hiding home leaves back as the only way off this screen before the customer is saved.
        moveToHome.setVisibility(View.GONE);
        moveBack = toolBar.findViewById(R.id.image_view_back);
        moveBack.setOnClickListener(listener);
        headerTitle = toolBar.findViewById(R.id.header_title);
        headerTitle.setText(getResources().getString(R.string.tool_bar_header_sign_up));

        editFirstName = findViewById(R.id.editText_first_name);
        editLastName = findViewById(R.id.editText_last_name);
        editMiddleName = findViewById(R.id.editText_middle_name);
        editAddress1 = findViewById(R.id.editText_address1);
        editAddress2 = findViewById(R.id.editText_address2);
        editEmail = findViewById(R.id.editText_email);
        editPhone = findViewById(R.id.editText_phone);
        editCity = findViewById(R.id.editText_city);
        zipCode = findViewById(R.id.editText_zip_code_us);

        selectCountryTextView = findViewById(R.id.textView_country);
        // The country picker and the state picker both open SelectState, with different COMING_FOR
        // values and request codes.
        selectCountryTextView.setOnClickListener(listener);
        selectStateTextView = findViewById(R.id.textView_state);
        selectStateTextView.setOnClickListener(listener);

        buttonConfirm = findViewById(R.id.button_confirm);
        buttonConfirm.setOnClickListener(listener);
    }

    /**
     * Fills the form with whatever the previous screen knew: the email (and names for a social
     * sign-up), or the whole record of a looked-up customer. Missing extras leave a field empty.
     */
    private void getValuesFromIntent() {
        Intent intent = getIntent();
        comingFor = intent.getStringExtra(IntentKeys.COMING_FOR.getKey());
        if (intent.getStringExtra(IntentKeys.COMING_FROM.getKey()) != null) {
            comingFrom = intent.getStringExtra(IntentKeys.COMING_FROM.getKey());
        }
        // This id is used only for a looked-up customer; callSaveCustomer parses it as an integer
        // in that case alone.
        strCustomerId = intent.getStringExtra(PreferenceKeys.CUSTOMER_ID.getKey());

        editFirstName.setText(intent.getStringExtra(PreferenceKeys.FIRST_NAME.getKey()));
        editLastName.setText(intent.getStringExtra(PreferenceKeys.LAST_NAME.getKey()));
        editMiddleName.setText(intent.getStringExtra(PreferenceKeys.MI.getKey()));
        editEmail.setText(intent.getStringExtra(PreferenceKeys.EMAIL.getKey()));
        editAddress1.setText(intent.getStringExtra(PreferenceKeys.ADDRESS1.getKey()));
        editAddress2.setText(intent.getStringExtra(PreferenceKeys.ADDRESS2.getKey()));
        // The state arrives as text only. selectedCountryFromList stays "", so no country-specific
        // zip rule applies until the user picks a state again.
        selectStateTextView.setText(intent.getStringExtra(PreferenceKeys.STATE.getKey()));
        editCity.setText(intent.getStringExtra(PreferenceKeys.CITY.getKey()));
        zipCode.setText(intent.getStringExtra(PreferenceKeys.ZIP_EXT.getKey()));
        String phone = intent.getStringExtra(PreferenceKeys.PRIMARY_PHONE.getKey());
        if (phone != null && !phone.equals("")) {
            // The phone is shown masked by maskPhoneNumber. On confirm the dashes are stripped
            // again before anything is sent.
            editPhone.setText(HelperMethods.maskPhoneNumber(phone));
        }
    }

    /**
     * Reads every field, trimmed, and stops at the first failing rule, in the order of the
     * edit-my-info screen.
     */
    private void collectAndValidateInput() {
        strFirstName = editFirstName.getText().toString().trim();
        strLastName = editLastName.getText().toString().trim();
        strMI = editMiddleName.getText().toString().trim();
        strEmail = editEmail.getText().toString().trim();
        // Dashes are dropped, so "555-123-4567" and "5551234567" are the same ten digits.
        strPhone = editPhone.getText().toString().trim().replace("-", "");
        strAddress1 = editAddress1.getText().toString().trim();
        strAddress2 = editAddress2.getText().toString().trim();
        strState = selectStateTextView.getText().toString().trim();
        strCity = editCity.getText().toString().trim();
        strZip = zipCode.getText().toString().trim();

        String message = null;
        if (strFirstName.equals("")) {
            message = getResources().getString(R.string.val_first_name);
        } else if (strFirstName.matches("[0-9]+")) {
            message = getResources().getString(R.string.val_first_name_only_numbers);
        } else if (strLastName.equals("")) {
            message = getResources().getString(R.string.val_last_name);
        } else if (strLastName.matches("[0-9]+")) {
            message = getResources().getString(R.string.val_last_name_only_numbers);
        } else if (strAddress1.equals("")) {
            message = getResources().getString(R.string.val_address1);
        } else if (strCity.equals("")) {
            message = getResources().getString(R.string.val_city);
        } else if (strState.equals("")) {
            message = getResources().getString(R.string.val_state);
        } else if (strZip.equals("")) {
            message = getResources().getString(R.string.val_zip);
        } else if (strZip.length() < 5) {
            message = getResources().getString(R.string.val_zip_length);
        } else if ((strZip.matches(Constants.REGEX_CANADA_ZIP_CODE) && selectedCountryFromList.equals(USA))
                || (strZip.matches(Constants.REGEX_US_ZIP_CODE) && selectedCountryFromList.equals(CANADA))) {
            message = getResources().getString(R.string.valid_zipcode);
        } else if (strEmail.equals("")) {
            message = getResources().getString(R.string.val_email);
        } else if (HelperMethods.checkEmailManually(strEmail) || !HelperMethods.isEmailValid(strEmail)) {
            message = getResources().getString(R.string.val_email_not_valid);
        } else if (strPhone.equals("")) {
            message = getResources().getString(R.string.val_phone);
        } else if (strPhone.length() < 10) {
            message = getResources().getString(R.string.val_phone_digits);
        }

        if (message != null) {
            DialogConstant.showValidationMessage(SignUpActivity.this, message, false);
        } else if (CheckInternet.isInternetOn(SignUpActivity.this)) {
            callSaveCustomer();
        } else {
            DialogConstant.showInternetNotWorking(SignUpActivity.this);
        }
    }

    private boolean isExistingCustomer() {
        // A looked-up customer arrives with COMING_FROM set to the EXISTING_CUSTOMER key; everyone
        // else is treated as new.
        return comingFrom.equals(IntentKeys.EXISTING_CUSTOMER.getKey());
    }

    /**
     * PUT /customer creates a new customer; POST /customer confirms the looked-up one by its Id.
     */
    private void callSaveCustomer() {
        // The bar stays up through both saving and syncing. It is hidden only on an error reply, a
        // flag that is not "true", an exception, a sync failure, or when the last sync finishes.
        CustomProgressBar.showProgressBar(SignUpActivity.this, false);
        // The same /customer address serves both calls, which differ only in the HTTP method
        // handed to getRetrofitClientDRB.
        String url = getResources().getString(R.string.site_watch_api_environment) + "/customer";

        HashMap<String, Object> customer = new HashMap<String, Object>();
        if (isExistingCustomer()) {
            // The id goes only into a confirm request. Integer.valueOf throws
            // NumberFormatException when strCustomerId is null or not numeric.
            customer.put(PreferenceKeys.CUSTOMER_ID.getKey(), Integer.valueOf(strCustomerId));
        }
        customer.put(PreferenceKeys.FIRST_NAME.getKey(), strFirstName);
        customer.put(PreferenceKeys.MI.getKey(), strMI);
        customer.put(PreferenceKeys.LAST_NAME.getKey(), strLastName);
        // The search name is the last name, a comma, then the first name, all in upper case. For
        // example, "abc" and "xy" give "ABC,XY".
        customer.put(PreferenceKeys.SEARCH_NAME.getKey(), strLastName.toUpperCase() + "," + strFirstName.toUpperCase());
        customer.put(PreferenceKeys.PRIMARY_PHONE.getKey(), strPhone);
        customer.put(PreferenceKeys.EMAIL.getKey(), strEmail);
        customer.put(PreferenceKeys.STATE.getKey(), strState);
        customer.put(PreferenceKeys.CITY.getKey(), strCity);
        customer.put(PreferenceKeys.ADDRESS1.getKey(), strAddress1);
        customer.put(PreferenceKeys.ADDRESS2.getKey(), strAddress2);
        customer.put(PreferenceKeys.ZIP_EXT.getKey(), strZip);
        HashMap<String, Object> request = new HashMap<String, Object>();
        // The customer fields are wrapped under a single "Customer" key.
        request.put("Customer", customer);

        Call<ResponseBody> call;
        // isExistingCustomer picks both the method and the endpoint. The payload carrying an id
        // goes to updateCustomerInfo with POST; the one without goes to createCustomer with PUT.
        if (isExistingCustomer()) {
            call = APIFactoryDRB.getRetrofitClientDRB(SignUpActivity.this, "POST", url, null)
                    .create(EndPointInterfaceDRB.class).updateCustomerInfo(request);
        } else {
            call = APIFactoryDRB.getRetrofitClientDRB(SignUpActivity.this, "PUT", url, null)
                    .create(EndPointInterfaceDRB.class).createCustomer(request);
        }
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The bar is hidden here because this path never reaches the sync callbacks that
                // would otherwise close it.
                if (!response.isSuccessful()) {
                    CustomProgressBar.hideProgressBar();
                    try {
                        HelperMethods.responseNotSuccessful(response, SignUpActivity.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (response.code() == 200) {
                    try {
                        JSONObject customerObject = new JSONObject(HelperMethods.responseYesSuccessful(response))
                                .getJSONObject("Customer");
                        // The server says "Updated" for a confirmed customer and "Created" for a
                        // new one; anything but "true" stops here.
                        if (customerObject.optString(isExistingCustomer() ? "Updated" : "Created").equals("true")) {
                            // The id, code and last name come from the server's reply, not the
                            // form, so the stored values match what the server kept. A missing key
                            // throws and is handled by the catch below.
                            saveCustomer(customerObject.getString(PreferenceKeys.CUSTOMER_ID.getKey()),
                                    customerObject.getString(PreferenceKeys.CODE.getKey()),
                                    customerObject.getString(PreferenceKeys.LAST_NAME.getKey()));
                        } else {
                            CustomProgressBar.hideProgressBar();
                        }
                    } catch (Exception e) {
                        // This also catches failures inside saveCustomer, such as a JSON or
                        // dataset storage error. Those leave the user on this screen with the
                        // progress bar closed.
                        CustomProgressBar.hideProgressBar();
                        Log.e("DRB", e.toString());
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(SignUpActivity.this, HTTPKeys.RETROFIT_FAILURE);
            }
        });
    }

    /**
     * Writes the five customer keys to DRBPreference and to the CUSTOMER dataset, the looked-up
     * plan to CUSTOMER_PLAN, and syncs them.
     */
    private void saveCustomer(String customerId, String customerCode, String lastName) throws Exception {
        String accountType = Constants.SIMPLE;
        // For a social registration no username or password is stored; the token type saved
        // earlier becomes the account type instead.
        if (comingFor.equals(IntentKeys.SOCIAL_REGISTRATION.getKey())) {
            // LoginActivity kept which social login this is (FACEBOOK or GOOGLE).
            accountType = DRBPreference.getInstance(SignUpActivity.this).getValue(PreferenceKeys.TOKEN_TYPE);
        } else {
            // As LoginActivity does before opening the menu for a simple sign-in.
            DRBPreference.getInstance(SignUpActivity.this).addValue(PreferenceKeys.USERNAME, getIntent().getStringExtra(PreferenceKeys.EMAIL.getKey()));
            DRBPreference.getInstance(SignUpActivity.this).addValue(PreferenceKeys.PASSWORD, getIntent().getStringExtra(PreferenceKeys.PASSWORD.getKey()));
        }
        // A customer created here is marked temporary, while a looked-up one is marked permanent.
        String creationType = isExistingCustomer() ? Constants.CREATION_TYPE_PERMANENT : CREATION_TYPE_TEMPORARY;

        // Keying by PreferenceKeys lets each value go into both stores under the same name.
        // HashMap order does not matter, because every record is written before any sync starts.
        HashMap<PreferenceKeys, String> customerRecords = new HashMap<>();
        customerRecords.put(PreferenceKeys.CUSTOMER_CODE_KEY, customerCode);
        customerRecords.put(PreferenceKeys.CUSTOMER_ID_KEY, customerId);
        customerRecords.put(PreferenceKeys.CUSTOMER_ACCOUNT_TYPE, accountType);
        customerRecords.put(PreferenceKeys.CUSTOMER_LAST_NAME, lastName);
        customerRecords.put(PreferenceKeys.CUSTOMER_CREATION_TYPE, creationType);

        Dataset customerDataset = CognitoSyncClientManager.getInstance().openOrCreateDataset(DRBDataSet.CUSTOMER.getKey());
        for (PreferenceKeys key : customerRecords.keySet()) {
            DRBPreference.getInstance(SignUpActivity.this).addValue(key, customerRecords.get(key));
            // The dataset put only stages the record locally; the DataSynchronization below
            // carries it to the sync service.
            customerDataset.put(key.getKey(), customerRecords.get(key));
        }

        Dataset planDataset = null;
        if (isExistingCustomer()) {
            // The plan extras are already a sale record's keys; the record is keyed by the
            // customer id, as CancelPlan looks up a permanent customer's plan.
            JSONObject plan = new JSONObject();
            // Each listed extra is copied under its own name. org.json drops a key whose value is
            // null, so a missing extra leaves that key out of the record.
            String[] planKeys = {"plan_name", "plan_description", "plan_exp", "wash_credit", "sales_id", "prepaid_code",
                    "plan_type", "sale_type", "sale_price", "plan_status", "slot_number"};
            for (String planKey : planKeys) {
                plan.put(planKey, getIntent().getStringExtra(planKey));
            }
            plan.put("customer_id", customerId);
            plan.put("customer_code", customerCode);
            plan.put("customer_last_name", lastName);
            planDataset = CognitoSyncClientManager.getInstance().openOrCreateDataset(DRBDataSet.CUSTOMER_PLAN.getKey());
            // The plan record is keyed by the customer id, so saving the same customer again
            // replaces its earlier plan record.
            planDataset.put(customerId, plan.toString());
        }

        // The count is set before any sync starts, so an early callback cannot reach zero too
        // soon. It is 2 for a looked-up customer with a plan dataset, and 1 otherwise.
        pendingSyncs = planDataset == null ? 1 : 2;
        // Each DataSynchronization gets this activity as its RefreshPage, so its outcome comes
        // back through getDataSetAndRecord or failure.
        new DataSynchronization(SignUpActivity.this, customerDataset);
        if (planDataset != null) {
            new DataSynchronization(SignUpActivity.this, planDataset);
        }
    }

    @Override
    public void getDataSetAndRecord(Dataset dataset, List<Record> records) {
        // Both the count and the navigation run on the UI thread, so two sync results cannot
        // update pendingSyncs at the same time.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pendingSyncs--;
                // Example with two syncs: the first callback takes the count from 2 to 1 and does
                // nothing; the second takes it to 0 and opens the menu.
                if (pendingSyncs == 0) {
                    CustomProgressBar.hideProgressBar();
                    Intent intent = new Intent(getApplicationContext(), MenuScreen.class);
                    // Clearing the task drops the registration screens, so back from the menu
                    // cannot return to the form.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void failure(DataStorageException e) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A failed sync only closes the progress bar and leaves the user here; the menu is
                // opened only from getDataSetAndRecord.
                CustomProgressBar.hideProgressBar();
            }
        });
    }

    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.image_view_back:
                    // Back simply closes the form, and nothing is saved until confirm succeeds.
                    finish();
                    break;
                case R.id.textView_country:
                    Intent intent = new Intent(SignUpActivity.this, SelectState.class);
                    intent.putExtra(IntentKeys.COMING_FOR.getKey(), IntentKeys.COUNTRY_LIST.getKey());
                    // The two pickers use different request codes, which is how onActivityResult
                    // tells a country result from a state result.
                    startActivityForResult(intent, Constants.REQ_CODE_SELECT_COUNTRY);
                    break;
                case R.id.textView_state:
                    Intent i = new Intent(SignUpActivity.this, SelectState.class);
                    i.putExtra(IntentKeys.COMING_FOR.getKey(), IntentKeys.STATE_LIST.getKey());
                    startActivityForResult(i, Constants.REQ_CODE_SELECT_STATE);
                    break;
                case R.id.button_confirm:
                    // Validation and sending happen together; a failed rule shows a dialog and
                    // sends nothing.
                    collectAndValidateInput();
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as leaving SelectState without choosing, leaves the form
        // unchanged.
        if (resultCode != Constants.RES_CODE_SELECTED) {
            return;
        }
        if (requestCode == Constants.REQ_CODE_SELECT_COUNTRY) {
            // The picked country is only displayed; the zip rule uses the country that comes with
            // the state.
            selectCountryTextView.setText(data.getStringExtra(IntentKeys.SELECTED.getKey()));
        } else if (requestCode == Constants.REQ_CODE_SELECT_STATE) {
            // The picked state's country decides the zip rule and the zip keyboard.
            selectStateTextView.setText(data.getStringExtra(IntentKeys.SELECTED.getKey()));
            selectedCountryFromList = data.getStringExtra(IntentKeys.SELECTED_STATE_AND_COUNTRY.getKey());
            // For example, a US state switches the zip field to a numeric keyboard, and a Canadian
            // one to text for letter-and-digit codes. Any other country leaves the input type as
            // it was.
            if (selectedCountryFromList.equalsIgnoreCase(USA)) {
                zipCode.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else if (selectedCountryFromList.equalsIgnoreCase(CANADA)) {
                zipCode.setInputType(InputType.TYPE_CLASS_TEXT);
            }
        }
    }
}
