/*
 * Lets a customer edit their stored profile and post the changes to a customer endpoint. On
 * creation the form is filled from DRBPreference values and a state list is fetched. The entry in
 * that list that matches the saved state code decides whether the zip field follows US or Canadian
 * rules. Country and state are picked in a SelectState screen, and a state pick sets
 * selectedCountryFromList, which drives the zip input type, filters and validation. Confirm runs
 * collectAndValidateInput, which stops at the first failing field or else calls
 * callUpdateCustomer, after an extra confirmation when the email changed. A successful update
 * saves the last name locally and to a Cognito dataset, sets result code 132 and closes the
 * screen.
 */
package com.zensarel.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.SyncConflict;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.zensarel.R;
import com.zensarel.cognito.CognitoSyncClientManager;
import com.zensarel.cognito.DataSynchronization;
import com.zensarel.data.SelectStateModel;
import com.zensarel.data.preference.DRBDataSet;
import com.zensarel.data.preference.DRBPreference;
import com.zensarel.data.preference.PreferenceKeys;
import com.zensarel.utility.ActivityUtils;
import com.zensarel.utility.CheckInternet;
import com.zensarel.utility.CustomProgressBar;
import com.zensarel.utility.DialogConstant;
import com.zensarel.utility.HTTPKeys;
import com.zensarel.utility.HelperMethods;
import com.zensarel.utility.IntentKeys;
import com.zensarel.utility.JSONResponseHelper;
import com.zensarel.webservice.APIFactoryDRB;
import com.zensarel.webservice.APIFactoryWLM;
import com.zensarel.webservice.EndPointInterfaceDRB;
import com.zensarel.webservice.EndPointInterfaceWLM;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements DataSynchronization.RefreshPage so this activity can be handed to DataSynchronization
 * after an update.
 */
public class MyInfoUpdateActivity extends AppCompatActivity implements DataSynchronization.RefreshPage {

    /**
     * Result code passed to setResult after a confirmed successful update, so the launching screen
     * can tell the customer data changed.
     */
    private static final int CODE_UPDATE_FROM_MY_INFORMATION = 132;
    /**
     * Request codes for the two SelectState launches; onActivityResult tells a country pick from a
     * state pick by these.
     */
    private static final int CODE_STATE_LIST_THIS_SCREEN = 102;
    /**
     * Result code that both picks must return for onActivityResult to apply the selection; any
     * other result code leaves the form unchanged.
     */
    private static final int CODE_STATE_LIST_THIS_RESULT = 110;

    private static final int CODE_COUNTRY_LIST_THIS_SCREEN = 101;
    private Toolbar toolBar;
    private ImageView moveToHome, moveBack;
    private TextView headerTitle, confirmUpdate, buttonConfirm, selectCountryTextView, selectStateTextView;
    private EditText editFirstName, editLastName, editMiddleName, editAddress1, editAddress2, editEmail, editPhone, editCity, zipCodeUS;

    /**
     * Working copies of the form values: setData loads them from preferences,
     * collectAndValidateInput overwrites them from the views, and callUpdateCustomer sends them.
     */
    private String strCustomerId = "", strFirstName = "", strLastName = "", strMI = "", strEmail = "", strPhone = "", strAddress1 = "";
    private String strAddress2 = "", strCountry = "", strState = "", strCity = "", strZip = "",
            strDoNotMail = "", emailForMatching = "";

    /**
     * Filled by callGetStatesAPI with one model per filtered state entry; read there to find the
     * country of the saved state code.
     */
    private ArrayList<SelectStateModel> listOfStates;
    /**
     * NONE is the value meaning no country is known yet; while it holds, neither country-specific
     * zip check applies.
     */
    private final String NONE = "State", CANADA = "Canada", USA = "USA";
    /**
     * Country of the current state, set from the state list or the state picker; the zip checks,
     * the zip character filter and its length cap all read it.
     */
    private String selectedCountryFromList = NONE;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with Calligraphy lets its font handling apply to the views
        // this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_info_update_acitvity);

        // initViews also fills the form through setData, so views are bound before values are
        // written into them.
        initViews();
        // The customer id is read here and used only to build the update request.
        getPref();
        // The state list, and with it the zip rules, is loaded only when online; offline the zip
        // field keeps its layout defaults and selectedCountryFromList stays NONE.
        if (CheckInternet.isInternetOn(MyInfoUpdateActivity.this)) {
            callGetStatesAPI();
        } else {
            // onCreate is the only caller of callGetStatesAPI, so the state list is not retried
            // after this dialog.
            DialogConstant.showInternetNotWorking(MyInfoUpdateActivity.this);
        }
    }

    //=====================================================================================
    // ***************************** INITIALIZATION METHODS **********************************
    //=====================================================================================
    private void initViews() {
        toolBar = findViewById(R.id.common_tool_bar);

        moveToHome = toolBar.findViewById(R.id.image_view_home);
        // All clickable views share one listener that switches on the view id.
        moveToHome.setOnClickListener(listener);

        moveBack = toolBar.findViewById(R.id.image_view_back);
        moveBack.setOnClickListener(listener);

        headerTitle = toolBar.findViewById(R.id.header_title);
        headerTitle.setText(getResources().getString(R.string.tool_bar_header_edit_my_info));

        editFirstName = findViewById(R.id.editText_first_name);
        editLastName = findViewById(R.id.editText_last_name);
        editMiddleName = findViewById(R.id.editText_middle_name);
        editAddress1 = findViewById(R.id.editText_address1);
        editAddress2 = findViewById(R.id.editText_address2);
        editEmail = findViewById(R.id.editText_email);
        editPhone = findViewById(R.id.editText_phone);
        editCity = findViewById(R.id.editText_city);
        zipCodeUS = findViewById(R.id.editText_zip_code_us);

        selectCountryTextView = findViewById(R.id.textView_country);
        selectCountryTextView.setOnClickListener(listener);
        selectStateTextView = findViewById(R.id.textView_state);
        selectStateTextView.setOnClickListener(listener);
        // The arrow drawable is placed at the right end of the state field to mark it as a picker.
        Drawable d = AppCompatResources.getDrawable(MyInfoUpdateActivity.this, R.drawable.down_arrow);
        selectStateTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);

        confirmUpdate = findViewById(R.id.button_confirm);
        confirmUpdate.setOnClickListener(listener);
        // setData writes into every view bound above, so it must run last.
        setData();
    }

    private void getPref() {
        // Kept as the stored string; callUpdateCustomer converts it with Integer.valueOf.
        strCustomerId = DRBPreference.getInstance(MyInfoUpdateActivity.this).getValue(PreferenceKeys.CUSTOMER_ID);
    }

    /**
     * Reads every field, trimmed, into the str fields and checks them in a fixed order; the first
     * failing check shows its message and nothing is sent. Middle name and the second address line
     * are read but never checked, and the country is not read from its view here.
     */
    private void collectAndValidateInput() {

        strFirstName = editFirstName.getText().toString().trim();
        strLastName = editLastName.getText().toString().trim();
        strMI = editMiddleName.getText().toString().trim();
        strEmail = editEmail.getText().toString().trim();
        strPhone = editPhone.getText().toString().trim();
        strAddress1 = editAddress1.getText().toString().trim();
        strAddress2 = editAddress2.getText().toString().trim();
        strState = selectStateTextView.getText().toString().trim();
        strCity = editCity.getText().toString().trim();
        strZip = zipCodeUS.getText().toString().trim();

//      Enter the first name..
        if (strFirstName.equals("")) {
            // The checks form one if-else chain, so at most one message is shown per tap.
            DialogConstant.showValidationMessage(MyInfoUpdateActivity.this,
                    getResources().getString(R.string.val_first_name), false);
        } else if (strFirstName.matches("[0-9]+")) {
            // matches needs the whole string to be digits, so "123" is rejected while "John2"
            // passes.
            DialogConstant.showValidationMessage(MyInfoUpdateActivity.this,
                    getResources().getString(R.string.val_first_name_only_numbers), false);
        } else if (strLastName.equals("")) {
            DialogConstant.showValidationMessage(MyInfoUpdateActivity.this,
                    getResources().getString(R.string.val_last_name), false);
        } else if (strLastName.matches("[0-9]+")) {
            DialogConstant.showValidationMessage(MyInfoUpdateActivity.this,
                    getResources().getString(R.string.val_last_name_only_numbers), false);
        } else if (strAddress1.equals("")) {
            DialogConstant.showValidationMessage(MyInfoUpdateActivity.this,
                    getResources().getString(R.string.val_address1), false);
        } else if (strCity.equals("")) {
            DialogConstant.showValidationMessage(MyInfoUpdateActivity.this,
                    getResources().getString(R.string.val_city), false);
        } else if (strState.equals("")) {
            // The state comes from the picker's text view, which setData or a state pick filled.
            DialogConstant.showValidationMessage(MyInfoUpdateActivity.this,
                    getResources().getString(R.string.val_state), false);
        } else if (strZip.equals("")) {
            DialogConstant.showValidationMessage(MyInfoUpdateActivity.this,
                    getResources().getString(R.string.val_zip), false);
        } else if (strZip.length() < 5) {
            // This runs before the country checks, so any zip under five characters fails whatever
            // the country.
            DialogConstant.showValidationMessage(MyInfoUpdateActivity.this,
                    getResources().getString(R.string.val_zip_length), false);
        } else if (strZip.matches("^([0-9]+[a-zA-Z]+|[a-zA-Z]+[0-9]+)[0-9a-zA-Z]*$")
                && selectedCountryFromList.equals(USA)) {

            // For USA, a zip that mixes letters and digits is rejected, e.g. "12A45"; an all-digit
            // or all-letter value is not caught here.
            DialogConstant.showValidationMessage(MyInfoUpdateActivity.this,
                    getResources().getString(R.string.valid_zipcode),
                    false);
        } else if (strZip.matches("^[0-9]{5,6}$")
                && selectedCountryFromList.equals(CANADA)) {

            // For Canada, a zip of only five or six digits is rejected, e.g. "123456", while
            // "K1A0B1" passes this check.
            DialogConstant.showValidationMessage(MyInfoUpdateActivity.this,
                    getResources().getString(R.string.valid_zipcode),
                    false);
        } else if (strEmail.equals("")) {
            DialogConstant.showValidationMessage(MyInfoUpdateActivity.this,
                    getResources().getString(R.string.val_email), false);
        } else if (HelperMethods.checkEmailManually(strEmail)) {
            // A true result from checkEmailManually is treated as invalid, whereas isEmailValid
            // below must return true for the email to pass.
            DialogConstant.showValidationMessage(MyInfoUpdateActivity.this,
                    getResources().getString(R.string.val_email_not_valid), false);
        } else if (!HelperMethods.isEmailValid(strEmail)) {
            DialogConstant.showValidationMessage(MyInfoUpdateActivity.this,
                    getResources().getString(R.string.val_email_not_valid), false);
        } else if (strPhone.equals("")) {

            DialogConstant.showValidationMessage(MyInfoUpdateActivity.this,
                    getResources().getString(R.string.val_phone), false);
        } else if (strPhone.length() < 12) {
            // Twelve characters is the length of a fully dashed ten-digit number such as
            // "555-123-4567", so a shorter number fails.
            DialogConstant.showValidationMessage(MyInfoUpdateActivity.this,
                    getResources().getString(R.string.val_phone_digits),
                    false);
        } else {
            // An email that differs from the one loaded by setData needs confirmation in a dialog
            // before the update is sent; otherwise the update runs at once.
            if (!emailForMatching.equals(strEmail)) {
                DialogConstant.showDialogForConfirmation(MyInfoUpdateActivity.this,
                        getResources().getString(R.string.email_is_edited), new DialogConstant.OnConfirmedListener() {
                            @Override
                            public void onConfirmed() {
                                callUpdateCustomer();
                            }
                        });
            } else {
                callUpdateCustomer();
            }
        }
    }


    /**
     * Fills the form from DRBPreference and copies each value into its str field as well, then
     * attaches the phone formatter. The stored phone is shown through maskPhoneNumber, while
     * strPhone keeps the stored form until validation rereads the view.
     */
    private void setData() {

        strFirstName = DRBPreference.getInstance(MyInfoUpdateActivity.this).getValue(PreferenceKeys.FIRST_NAME);
        editFirstName.setText(strFirstName);

        strLastName = DRBPreference.getInstance(MyInfoUpdateActivity.this).getValue(PreferenceKeys.LAST_NAME);
        editLastName.setText(strLastName);

        strMI = DRBPreference.getInstance(MyInfoUpdateActivity.this).getValue(PreferenceKeys.MI);
        editMiddleName.setText(strMI);

        strEmail = DRBPreference.getInstance(MyInfoUpdateActivity.this).getValue(PreferenceKeys.EMAIL);
        editEmail.setText(strEmail);
        // Snapshot of the loaded email, compared in collectAndValidateInput to detect an edit.
        emailForMatching = strEmail;

        strPhone = DRBPreference.getInstance(MyInfoUpdateActivity.this).getValue(PreferenceKeys.PRIMARY_PHONE);
        editPhone.setText(HelperMethods.maskPhoneNumber(strPhone));

        strAddress1 = DRBPreference.getInstance(MyInfoUpdateActivity.this).getValue(PreferenceKeys.ADDRESS1);
        editAddress1.setText(strAddress1);

        strAddress2 = DRBPreference.getInstance(MyInfoUpdateActivity.this).getValue(PreferenceKeys.ADDRESS2);
        editAddress2.setText(strAddress2);

        strCountry = DRBPreference.getInstance(MyInfoUpdateActivity.this).getValue(PreferenceKeys.COUNTRY);
        selectCountryTextView.setText(strCountry);

        strState = DRBPreference.getInstance(MyInfoUpdateActivity.this).getValue(PreferenceKeys.STATE);
        selectStateTextView.setText(strState);

        strCity = DRBPreference.getInstance(MyInfoUpdateActivity.this).getValue(PreferenceKeys.CITY);
        editCity.setText(strCity);

        // The zip is loaded from the ZIP_EXT key, the same key callUpdateCustomer sends it under.
        strZip = DRBPreference.getInstance(MyInfoUpdateActivity.this).getValue(PreferenceKeys.ZIP_EXT);
        zipCodeUS.setText(strZip);

        strDoNotMail = DRBPreference.getInstance(MyInfoUpdateActivity.this).getValue(PreferenceKeys.DO_NOT_MAIL);

        // Added after the initial setText calls, so loading the stored phone does not trigger it.
        // It inserts dashes after the third and sixth digits as the user types and skips
        // formatting while deleting.
        editPhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher() {
            // backspacingFlag is set when an edit removes more characters than it adds; editedFlag
            // marks the change this watcher makes itself so that the re-entrant call is ignored.
            private boolean backspacingFlag = false;
            private boolean editedFlag = false;
            // Number of characters between the cursor and the end of the text before the edit. It
            // is used to put the cursor back at the same distance from the end after reformatting.
            private int cursorComplement;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // For "555-12" followed by "3" with the cursor after "2", the length is 7 and the
                // selection is 6, giving 1.
                cursorComplement = s.length() - editPhone.getSelectionStart();
                // If the text is getting shorter (user pressing delete button), we don't format
                // it, allows user to make changes in the middle of the string
                if (count > after) {
                    backspacingFlag = true;
                } else {
                    backspacingFlag = false;
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                //Return if we're in the middle of editing
                if (!editedFlag) {
                    //String empty will be returned if user deletes all characters
                    String enteredString = editable.toString();
                    // Everything except digits is stripped, so the dashes are rebuilt from scratch
                    // on every edit.
                    enteredString = enteredString.replaceAll("[^\\d]", "");

                    // Pattern being a US Phone number
                    if (enteredString.length() >= 6 && (!backspacingFlag)) {
                        //Set flag to true
                        editedFlag = true;
                        // Six or more digits: "5551234" becomes "555-123-4"; any digits beyond the
                        // sixth stay in the last block.
                        String codeZone = enteredString.substring(0, 3);
                        codeZone = codeZone + "-";
                        String midBlock = enteredString.substring(3, 6);
                        midBlock = midBlock + "-";
                        String lastBlock = enteredString.substring(6);
                        String enteredStringText = codeZone + midBlock + lastBlock;
                        // setText fires afterTextChanged again; editedFlag is already true, so
                        // that nested call only clears the flag.
                        editPhone.setText(enteredStringText);
                        // With the cursor at the end, cursorComplement is 0, so the cursor lands
                        // at the end of the reformatted text.
                        editPhone.setSelection(editPhone.getText().length() - cursorComplement);
                    } else if (enteredString.length() >= 3 && !backspacingFlag) {
                        editedFlag = true;
                        // Three to five digits: "5551" becomes "555-1", and "555" becomes "555-".
                        String codeZone = enteredString.substring(0, 3);
                        codeZone = codeZone + "-";
                        String midBlock = enteredString.substring(3);
                        String enteredStringText = codeZone + midBlock;
                        editPhone.setText(enteredStringText);
                        editPhone.setSelection(editPhone.getText().length() - cursorComplement);

                    }
                } else {
                    // Reached on the nested call caused by this watcher's own setText; it resets
                    // the flag for the next user edit.
                    editedFlag = false;
                }
            }
        });
    }

    /***
     * Click Listeners
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.image_view_back:
                    // Back closes the screen without setting a result.
                    finish();
                    break;

                case R.id.image_view_home:
                    ActivityUtils.getInstance().moveToMenuScreen(MyInfoUpdateActivity.this);
                    break;

                //Select country.
                case R.id.textView_country:
                    // Both pickers open SelectState; the COMING_FOR extra chooses which list it
                    // shows, and the request code tells onActivityResult how to apply the answer.
                    Intent intent = new Intent(MyInfoUpdateActivity.this,
                            SelectState.class);
                    intent.putExtra(IntentKeys.COMING_FOR.getKey(),
                            IntentKeys.COUNTRY_LIST.getKey());
                    startActivityForResult(intent,
                            CODE_COUNTRY_LIST_THIS_SCREEN);
                    break;
                //Select state.
                case R.id.textView_state:
                    Intent i = new Intent(MyInfoUpdateActivity.this,
                            SelectState.class);
                    i.putExtra(IntentKeys.COMING_FOR.getKey(),
                            IntentKeys.STATE_LIST.getKey());
                    startActivityForResult(i,
                            CODE_STATE_LIST_THIS_SCREEN);
                    break;

                case R.id.button_confirm:
                    // Validation runs first, and only a passing form reaches the network update.
                    collectAndValidateInput();
                    break;

            }
        }
    };

    /***
     * Sync callback that resolves conflicts by keeping the local records
     */
    Dataset.SyncCallback sync = new Dataset.SyncCallback() {
        // Each conflict is resolved by keeping its local record, on the UI thread, and the toast
        // shows conflicts.size() as the count. The method itself returns true without waiting for
        // that runnable.
        @Override
        public boolean onConflict(final Dataset dataset, final List<SyncConflict> conflicts) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    List<Record> resolvedRecords = new ArrayList<>();
                    for (SyncConflict conflict : conflicts) {
                        resolvedRecords.add(conflict.getLocalRecord());
                    }
                    dataset.resolve(resolvedRecords);
                    Toast.makeText(MyInfoUpdateActivity.this,
                            String.format("%s records in conflict. Resolve by taking remote records",
                                    conflicts.size()), Toast.LENGTH_LONG).show();
                }
            });
            return true;
        }

        @Override
        public boolean onDatasetDeleted(Dataset dataset, String datasetName) {
            // The deleted and merged callbacks return false, and the failure and success callbacks
            // below do nothing, so only conflicts are handled here.
            return false;
        }

        @Override
        public boolean onDatasetsMerged(Dataset dataset, List<String> datasetNames) {
            return false;
        }

        @Override
        public void onFailure(DataStorageException dse) {
        }

        @Override
        public void onSuccess(Dataset dataset, List<Record> updatedRecords) {
        }
    };


    /**
     * Posts the validated values nested under a "Customer" key to the /customer path while a
     * progress bar is shown. collectAndValidateInput must have filled the str fields first, which
     * its call path guarantees.
     */
    private void callUpdateCustomer() {
        if (CheckInternet.isInternetOn(MyInfoUpdateActivity.this)) {
            CustomProgressBar.showProgressBar(MyInfoUpdateActivity.this,
                    false);
            // The base URL is read from a string resource, and the customer path is appended to
            // it.
            String url = getResources().getString(R.string.site_watch_api_environment) + "/customer";

            HashMap<String, Object> request = new HashMap<String, Object>();

            HashMap<String, Object> customer = new HashMap<String, Object>();

            // The customer id is sent as an integer parsed from the stored string.
            customer.put(PreferenceKeys.CUSTOMER_ID.getKey(), Integer.valueOf(strCustomerId));
            customer.put(PreferenceKeys.FIRST_NAME.getKey(), strFirstName);
            customer.put(PreferenceKeys.MI.getKey(), strMI);
            customer.put(PreferenceKeys.LAST_NAME.getKey(), strLastName);
            // The search name is LAST,FIRST in upper case; "Smith" and "John" give "SMITH,JOHN".
            customer.put(PreferenceKeys.SEARCH_NAME.getKey(), strLastName.toUpperCase() +","+strFirstName.toUpperCase());
            // Dashes added by the phone formatter are removed, so "555-123-4567" is sent as
            // "5551234567".
            customer.put(PreferenceKeys.PRIMARY_PHONE.getKey(), strPhone.replace("-", ""));
            customer.put(PreferenceKeys.EMAIL.getKey(), strEmail);
            customer.put(PreferenceKeys.STATE.getKey(), strState);
            customer.put(PreferenceKeys.CITY.getKey(), strCity);
            customer.put(PreferenceKeys.ADDRESS1.getKey(), strAddress1);
            customer.put(PreferenceKeys.ADDRESS2.getKey(), strAddress2);

            try {
                customer.put(PreferenceKeys.ZIP_EXT.getKey(), strZip);
            } catch (Exception e) {
                Log.e("DRB", e.toString());
                customer.put(PreferenceKeys.ZIP_EXT.getKey(), strZip);
            }

            request.put("Customer", customer);

            // The DRB client is built for this call with method POST and the full URL.
            retrofit2.Call<okhttp3.ResponseBody> call = APIFactoryDRB.getRetrofitClientDRB(MyInfoUpdateActivity.this,
                    "POST", url, null)
                    .create(EndPointInterfaceDRB.class).updateCustomerInfo(request);
            // Retrofit delivers these callbacks on the main thread, so dialogs and the progress
            // bar can be used directly.
            call.enqueue(new retrofit2.Callback<okhttp3.ResponseBody>() {
                @Override
                public void onResponse(retrofit2.Call<okhttp3.ResponseBody> call,
                                       retrofit2.Response<okhttp3.ResponseBody> response) {

                    if (response.isSuccessful()) {
                        // Among successful responses, only status 200 is handled.
                        if (response.code() == 200) {
                            try {
                                CustomProgressBar.hideProgressBar();
                                JSONObject successResponse =
                                        new JSONObject(HelperMethods.responseYesSuccessful(response));

                                // A body such as {"Customer": {"Updated": "true"}} is expected; a
                                // missing key throws JSONException, which is only printed. Any
                                // "Updated" value other than "true" does nothing further.
                                JSONObject customerUpdate = successResponse.getJSONObject("Customer");
                                String updated = customerUpdate.getString("Updated");
                                if (updated.equals("true")){
                                    // customer info is updated
                                    DialogConstant.showDialogForConfirmation(MyInfoUpdateActivity.this,
                                            getResources().getString(R.string.success_update),
                                            new DialogConstant.OnConfirmedListener() {
                                                @Override
                                                public void onConfirmed() {
                                                    // The follow-up runs 100 ms after the user confirms
                                                    // the success dialog, posted through a Handler on
                                                    // the current thread's looper.
                                                    new Handler().postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Only the last name is written back, under both
                                                            // LAST_NAME and CUSTOMER_LAST_NAME; the other edited
                                                            // fields are not stored locally here.
                                                            DRBPreference.getInstance(MyInfoUpdateActivity.this).
                                                                    addValue(PreferenceKeys.LAST_NAME, strLastName);
                                                            DRBPreference.getInstance(MyInfoUpdateActivity.this).
                                                                    addValue(PreferenceKeys.CUSTOMER_LAST_NAME, strLastName);

                                                            // The CUSTOMER dataset gets the new last name.
                                                            // DataSynchronization is then given that dataset and
                                                            // this activity, whose RefreshPage methods are
                                                            // empty.
                                                            Dataset dataSet = CognitoSyncClientManager.getInstance()
                                                                    .openOrCreateDataset(DRBDataSet.CUSTOMER.getKey());
                                                            dataSet.put(PreferenceKeys.CUSTOMER_LAST_NAME.getKey(), strLastName);
                                                            new DataSynchronization(MyInfoUpdateActivity.this, dataSet);

                                                            Intent intent = new Intent();
                                                            // Result code 132 with an empty intent reports the
                                                            // update to the launching screen before this one
                                                            // closes.
                                                            setResult(CODE_UPDATE_FROM_MY_INFORMATION, intent);
                                                            finish();
                                                        }
                                                    }, 100);
                                                }

                                            });
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }else if (!response.isSuccessful()) {
                        // Error responses are handed to responseNotSuccessful with this activity;
                        // any exception it throws is only printed.
                        CustomProgressBar.hideProgressBar();
                        try {
                            HelperMethods.responseNotSuccessful(response, MyInfoUpdateActivity.this);
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(final retrofit2.Call<okhttp3.ResponseBody> call, final Throwable t) {
                    // Network or conversion failures end here with a generic HTTP error dialog.
                    CustomProgressBar.hideProgressBar();
                    DialogConstant.showErrorMessageHTTP(MyInfoUpdateActivity.this, HTTPKeys.RETROFIT_FAILURE);
                }
            });
        } else {
            DialogConstant.showInternetNotWorking(MyInfoUpdateActivity.this);
        }
    }

    /**
     * On activity result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each pick must come back with result code 110; any other combination changes nothing.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CODE_COUNTRY_LIST_THIS_SCREEN
                && resultCode == CODE_STATE_LIST_THIS_RESULT) {    // For Country.
            // A country pick only updates the country field; the zip rules still follow
            // selectedCountryFromList, which only a state pick changes.
            strCountry = data.getStringExtra(IntentKeys.SELECTED.getKey());
            selectCountryTextView.setText(strCountry);

        } else if (requestCode == CODE_STATE_LIST_THIS_SCREEN
                && resultCode == CODE_STATE_LIST_THIS_RESULT) { // For State.
            // A state pick returns the state text and, under SELECTED_STATE_AND_COUNTRY, its
            // country, which decides the zip rules.
            strState = data.getStringExtra(IntentKeys.SELECTED.getKey());
            selectStateTextView.setText(data.getStringExtra(IntentKeys.SELECTED.getKey()));

            selectedCountryFromList = data.getStringExtra(IntentKeys.SELECTED_STATE_AND_COUNTRY.getKey());

            // USA switches the zip keyboard to numbers and Canada to text. For any other country
            // the input type and filters stay as they were, while selectedCountryFromList still
            // takes the new value.
            if (selectedCountryFromList.equalsIgnoreCase(USA)) {
                zipCodeUS.setInputType(InputType.TYPE_CLASS_NUMBER);
                // The filters are rebuilt after the country changes because the length cap is
                // fixed when they are created.
                addFilterToZipCode();

            } else if (selectedCountryFromList.equalsIgnoreCase(CANADA)) {
                zipCodeUS.setInputType(InputType.TYPE_CLASS_TEXT);
                addFilterToZipCode();
            }
        }
    }

    /*
     * Method to prevent special characters on certain field
     */
    private void addFilterToZipCode() {
        // Replaces all filters on the zip field with a character filter and a length cap of 6 for
        // Canada or 5 otherwise. The cap is read once, when this method runs.
        zipCodeUS.setFilters(new InputFilter[]{
                new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence src, int start,
                                               int end, Spanned dst, int dstart, int dend) {
                        // The character check reads selectedCountryFromList on every edit, so it
                        // follows later changes even before the filters are rebuilt.
                        if (selectedCountryFromList.equals(CANADA)) {
                            // Deletions arrive as an empty source and are let through.
                            if (src.equals("")) { // for backspace

                                return src;
                            }
                            // Letters, digits and spaces are kept; if the inserted text holds
                            // anything else it is dropped whole, e.g. pasting "K1A-0B1" inserts
                            // nothing.
                            if (src.toString().matches("[a-zA-Z 0-9]+")) {

                                return src;
                            }
                            return "";
                        } else {
                            // Outside Canada, dashes become spaces, so "12345-" is inserted as
                            // "12345 ".
                            return src.toString().replace("-", " ");
                        }

                    }
                },
                new InputFilter.LengthFilter(selectedCountryFromList.equals(CANADA) ? 6 : 5)
        });
    }

    /**
     * Both RefreshPage callbacks are empty, so sync results and failures from DataSynchronization
     * leave this screen unchanged.
     */
    @Override
    public void getDataSetAndRecord(Dataset dataset, List<Record> records) {

    }

    @Override
    public void failure(DataStorageException e) {

    }

    //=====================================================================================
    // ***************************** GET STATE API **********************************
    //=====================================================================================
    private void callGetStatesAPI() {

        // Resets listOfStates, fetches all states and filters them with
        // JSONResponseHelper.filterStates, then sets the zip rules from the country of the saved
        // state. The body is read as a JSON array of objects with State, Statecode and Country
        // strings.
        listOfStates = new ArrayList<>();
        CustomProgressBar.showProgressBar(MyInfoUpdateActivity.this, false);

        retrofit2.Call<okhttp3.ResponseBody> call = APIFactoryWLM.getRetrofitClientWLM(MyInfoUpdateActivity.this).
                create(EndPointInterfaceWLM.class).getAllStates();

        call.enqueue(new retrofit2.Callback<okhttp3.ResponseBody>() {
            @Override
            public void onResponse(retrofit2.Call<okhttp3.ResponseBody> call,
                                   retrofit2.Response<okhttp3.ResponseBody> response) {

                if (response.isSuccessful()) {

                    if (response.code() == 200) {
                        try {

                            CustomProgressBar.hideProgressBar();
                            // A body that is not a JSON array, or an entry missing a key, throws
                            // JSONException; it is printed, and the entries added before it stay
                            // in listOfStates.
                            JSONArray jArray = new JSONArray(HelperMethods.responseYesSuccessful(response));
                            jArray = JSONResponseHelper.filterStates(jArray);

                            // areas keeps each country once, in first-seen order; places holds
                            // "State, Country" labels.
                            Set<String> areas = new LinkedHashSet<>();
                            List<String> places = new ArrayList<>();
                            for (int i = 0; i < jArray.length(); i++) {

                                SelectStateModel model = new SelectStateModel();
                                model.setState(jArray.getJSONObject(i).getString("State"));
                                model.setStateCode(jArray.getJSONObject(i).getString("Statecode"));
                                model.setCountry(jArray.getJSONObject(i).getString("Country"));

                                areas.add(jArray.getJSONObject(i).getString("Country"));
                                places.add(jArray.getJSONObject(i).getString("State") + ", " +
                                        jArray.getJSONObject(i).getString("Country"));

                                listOfStates.add(model);
                            }

                            if (listOfStates.size() > 0) {
                                // The saved state is compared with each entry's state code, not
                                // its name. If no entry matches, selectedCountryFromList keeps its
                                // value and no zip filter is added.
                                if (!strState.equals("")) {
                                    for (int i = 0; i < listOfStates.size(); i++) {

                                        // Every match is applied in order, so if a code appears
                                        // twice, the last matching USA or Canada entry decides the
                                        // rules.
                                        if (listOfStates.get(i).getStateCode().equals(strState)) {
                                            if (listOfStates.get(i).getCountry().equalsIgnoreCase("USA")) {
                                                zipCodeUS.setInputType(InputType.TYPE_CLASS_NUMBER);
                                                selectedCountryFromList = USA;
                                                addFilterToZipCode();
                                            } else if (listOfStates.get(i).getCountry().equalsIgnoreCase("Canada")) {
                                                zipCodeUS.setInputType(InputType.TYPE_CLASS_TEXT);
                                                selectedCountryFromList = CANADA;
                                                addFilterToZipCode();
                                            }
                                        }
                                    }
                                } else{
                                    // With no saved state, the form defaults to US zip rules.
                                    zipCodeUS.setInputType(InputType.TYPE_CLASS_NUMBER);
                                    selectedCountryFromList = USA;
                                    addFilterToZipCode();
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }else if (!response.isSuccessful()) {
                    // Error responses are handed to responseNotSuccessful after the progress bar
                    // is hidden; any exception it throws is only printed.
                    CustomProgressBar.hideProgressBar();
                    try {
                        HelperMethods.responseNotSuccessful(response, MyInfoUpdateActivity.this);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(final retrofit2.Call<okhttp3.ResponseBody> call, final Throwable t) {
                // Network failures hide the progress bar and show the generic HTTP error dialog;
                // the zip field keeps its layout defaults.
                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(MyInfoUpdateActivity.this, HTTPKeys.RETROFIT_FAILURE);
            }
        });
    }
}
