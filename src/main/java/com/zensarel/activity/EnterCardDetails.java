/*
 * Collects a card number, expiry month and year, CVV and postal code, validates them locally with
 * Stripe's Card model, and forwards them to a confirmation screen chosen by the flow key the
 * caller passed in. On creation it wires the toolbar icons and the Next button to one shared click
 * listener, reads the flow key and plan from the launching Intent, and starts two chained network
 * calls. The first call fetches the customer record and stores its state in preferences; only
 * after that succeeds does the second call load the state list, which switches the postal code
 * field between numeric and text input by the state's country. The progress bar shown before the
 * first call is hidden by whichever callback ends the chain. On each resume, a stored card-failure
 * flag clears the number and CVV fields once.
 */
package com.zensarel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensarel.R;
import com.zensarel.data.PlanModel;
import com.zensarel.data.SelectStateModel;
import com.zensarel.data.preference.DRBPreference;
import com.zensarel.data.preference.PreferenceKeys;
import com.zensarel.data.preference.Validation;
import com.zensarel.utility.ActivityUtils;
import com.zensarel.utility.CheckInternet;
import com.zensarel.utility.CreditCardEditText;
import com.zensarel.utility.CustomProgressBar;
import com.zensarel.utility.DialogConstant;
import com.zensarel.utility.FourDigitCardFormatWatcher;
import com.zensarel.utility.HelperMethods;
import com.zensarel.utility.IntentKeys;
import com.zensarel.utility.JSONResponseHelper;
import com.zensarel.webservice.APIFactoryDRB;
import com.zensarel.webservice.APIFactoryWLM;
import com.zensarel.webservice.EndPointInterfaceDRB;
import com.zensarel.webservice.EndPointInterfaceWLM;
import com.stripe.android.model.Card;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Card data is not kept in fields; it is read from the views each time Next is tapped, and only
 * the flow key, plan and recipient values persist between calls.
 */
public class EnterCardDetails extends AppCompatActivity {
    private CreditCardEditText editTextCardNumber = null;
    private EditText editTextMonth = null;
    private EditText editTextYear = null;
    private EditText editTextCvv = null;
    private EditText editTextZip = null;
    private TextView nextButton;
    private PlanModel planModel = null;
    /**
     * Stays "" if the COMING_FOR extra is missing or matches none of the known keys, and in that
     * case validateCard routes to PlanConfirmation.
     */
    private String comingFor = "";
    /**
     * These are assigned only in the gift branch of validateCard, where they are copied from the
     * launching Intent and passed straight on.
     */
    private String strRecipientName, strRecipientPhone, strRecipientEmail, strRecipientMessage, strSelected;
    private Toolbar toolBar;
    private ImageView moveToHome, moveBack;
    private TextView titleForScreen;

    /**
     * This method  used to Attach the Base context.
     *
     * @param base : base context
     */
    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context lets Calligraphy apply its fonts to every view this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_card_details);

        // initViews also starts the customer lookup, so the network calls begin before the Intent
        // extras are read; their callbacks touch only views and preferences, not comingFor or
        // planModel.
        initViews();
        getValuesFromIntent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the flag reads "true" (in any case), the number and CVV are cleared and focus moves
        // to the number field, while month, year and zip are kept.
        String strCCFailed = DRBPreference.getInstance(EnterCardDetails.this).getValue(PreferenceKeys.CC_FAILED);
        if(strCCFailed!=null){
            if(strCCFailed.equalsIgnoreCase("true")){
                editTextCardNumber.setText("");
                editTextCvv.setText("");
                editTextCardNumber.requestFocus();
                // Removing the flag makes the reset happen once; without this line, every later
                // resume would wipe the fields again.
                DRBPreference.getInstance(EnterCardDetails.this).removeValue(PreferenceKeys.CC_FAILED);
            }
        }
    }

    /**
     * This method is used to get values from the intent
     */
    public void getValuesFromIntent() {
        if (getIntent() != null) {
            // Each branch copies the matching key's own value, so comingFor equals the extra only
            // when it is one of the eight listed keys.
            if (getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()) != null) {
                if (getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()).equals(IntentKeys.CLUB_PLAN.getKey())) {
                    this.comingFor = IntentKeys.CLUB_PLAN.getKey();
                } else if (getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()).equals(IntentKeys.PASS_PLAN.getKey())) {
                    this.comingFor = IntentKeys.PASS_PLAN.getKey();
                } else if (getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()).equals(IntentKeys.GIFT.getKey())) {
                    this.comingFor = IntentKeys.GIFT.getKey();
                } else if (getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()).equals(IntentKeys.ADD_FUNDS.getKey())) {
                    this.comingFor = IntentKeys.ADD_FUNDS.getKey();
                } else if (getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()).equals(IntentKeys.ADD_VACUUM_TIME.getKey())) {
                    this.comingFor = IntentKeys.ADD_VACUUM_TIME.getKey();
                } else if (getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()).equals(IntentKeys.CHANGE_MY_PASS_PLAN.getKey())) {
                    this.comingFor = IntentKeys.CHANGE_MY_PASS_PLAN.getKey();
                }else if (getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()).equals(IntentKeys.SWITCH_PLAN.getKey())) {
                    this.comingFor = IntentKeys.SWITCH_PLAN.getKey();
                }else if (getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()).equals(IntentKeys.UPGRADE_CLUB_PLAN.getKey())) {
                    this.comingFor = IntentKeys.UPGRADE_CLUB_PLAN.getKey();
                }
            }
            // The plan is read whether or not a flow key was found; this class only forwards it to
            // the confirmation screen and never inspects it.
            this.planModel = getIntent().
                    getExtras().getParcelable(IntentKeys.PLAN_DETAIL.getKey());
        }
    }

    /**
     * This method is used to set click on views
     */
    View.OnClickListener listenersForTheScreen = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // One listener serves home, back and Next; any other view id matches no case and does
            // nothing.
            switch (view.getId()) {
                case R.id.image_view_home:
                    ActivityUtils.getInstance().moveToMenuScreen(EnterCardDetails.this);
                    break;
                case R.id.image_view_back:
                    // Going back closes this screen, so anything typed into the fields is
                    // discarded.
                    finish();
                    break;
                case R.id.next_button:
                    validateCard();
                    break;
            }
        }
    };

    /**
     * This method is used to initialize the views on create and add the click listener on views
     */
    private void initViews() {
        toolBar = (Toolbar) findViewById(R.id.common_tool_bar);
        // The home and back icons are looked up inside the toolbar view rather than the whole
        // layout.
        moveToHome = (ImageView) toolBar.findViewById(R.id.image_view_home);
        moveToHome.setOnClickListener(listenersForTheScreen);
        moveBack = (ImageView) toolBar.findViewById(R.id.image_view_back);
        moveBack.setOnClickListener(listenersForTheScreen);
        titleForScreen = (TextView) findViewById(R.id.title_for_screen);
        nextButton = (TextView) findViewById(R.id.next_button);

        this.nextButton.setOnClickListener(listenersForTheScreen);

        editTextCardNumber = (CreditCardEditText) findViewById(R.id.credit_card_number);
        // validateCard removes "-" from the number before checking it and rejects text ending in
        // "-", so any separator this formatter inserts must be "-" for the digits to validate.
        FourDigitCardFormatWatcher fourDigitCardFormatWatcher = new FourDigitCardFormatWatcher();
        editTextCardNumber.addTextChangedListener(fourDigitCardFormatWatcher);

        editTextMonth = (EditText) findViewById(R.id.mm);
        editTextYear = (EditText) findViewById(R.id.yy);
        editTextCvv = (EditText) findViewById(R.id.cvv);

        editTextZip = (EditText) findViewById(R.id.editText_zip_code);

        // Called last, so editTextZip is already assigned before any network callback can change
        // its input type.
        loadStateCode();
    }

    /**
     * This method is used to load the state code of the user
     */
    private void loadStateCode() {
        // Offline, no call is made and no progress bar is shown, so the zip field keeps its layout
        // input type.
        if (!CheckInternet.isInternetOn(this)) {
            return;
        }

        String customerCode = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_CODE_KEY);
        String customerLastName = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_LAST_NAME);
        // The creation type selects the lookup: "CREATION_TYPE_PERMANENT" customers are found by
        // encoded code alone, and all others by code plus last name.
        String strCreationType = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_CREATION_TYPE);

        // The bar stays up across both chained calls; every exit path of this callback or of
        // updatePostalCodeField's callback hides it.
        CustomProgressBar.showProgressBar(this, false);

        String urlDRB = null;
        try {
            // A permanent customer gives environment + "/customer/" + encoded code; any other
            // gives environment + "/customer/" + code + "/" + encoded last name.
            if(strCreationType.equals("CREATION_TYPE_PERMANENT")){
                urlDRB = getResources().getString(R.string.site_watch_api_environment)
                        + "/customer/"
                        + URLEncoder.encode(HelperMethods.encodeCustomerCode(customerCode), "UTF-8");
            }else{
                urlDRB = getResources().getString(R.string.site_watch_api_environment)
                        + "/customer/"
                        + URLEncoder.encode(customerCode, "UTF-8") + "/" + URLEncoder.encode(HelperMethods.encodeLastName(customerLastName));
            }

        } catch (UnsupportedEncodingException e) {
            CustomProgressBar.hideProgressBar();
        }

        // The URL and "GET" go to the client factory, and the same creation-type test below picks
        // the matching endpoint method with the matching arguments.
        EndPointInterfaceDRB endPointInterfaceDRB = APIFactoryDRB.getRetrofitClientDRB(this, "GET", urlDRB, null).create(EndPointInterfaceDRB.class);
        Call<ResponseBody> call;

        if(strCreationType.equals("CREATION_TYPE_PERMANENT")){
            call =  endPointInterfaceDRB.getPermanentCustomerInfo(customerCode);
        }else{
            call =  endPointInterfaceDRB.getCustomerInfo(customerCode, customerLastName);
        }
        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Only an HTTP 200 whose body holds a "Customer" object moves on; every other
                // outcome hides the bar and stops, leaving the zip input type unchanged.
                if (response.isSuccessful()) {
                    if (response.code() == HttpURLConnection.HTTP_OK) {

                        try {
                            JSONObject responseObject = new JSONObject(HelperMethods.responseYesSuccessful(response));

                            if (responseObject.has("Customer")) {
                                JSONObject customerObject = responseObject.getJSONObject("Customer");

                                // The state is stored only when present; otherwise
                                // updatePostalCodeField reads whatever state value preferences
                                // already held.
                                if (customerObject.has(PreferenceKeys.STATE.getKey())) {
                                    DRBPreference.getInstance(EnterCardDetails.this).addValue(PreferenceKeys.STATE, customerObject.optString(PreferenceKeys.STATE.getKey()));
                                }

                                // Chaining the state-list request here guarantees the state has
                                // been stored before it is read, and hands the still-visible
                                // progress bar over to that call.
                                updatePostalCodeField();
                            } else {
                                CustomProgressBar.hideProgressBar();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            CustomProgressBar.hideProgressBar();
                        }
                    } else {
                        CustomProgressBar.hideProgressBar();
                    }
                } else {
                    CustomProgressBar.hideProgressBar();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                CustomProgressBar.hideProgressBar();
            }
        });
    }

    /**
     * This method is used to update the input type of the postal code
     */
    private void updatePostalCodeField() {
        final List<SelectStateModel> listOfStates = new ArrayList<SelectStateModel>();
        // Read before the request is made, so it reflects the value loadStateCode stored just
        // before calling this method.
        final String customerStateCode = DRBPreference.getInstance(this).getValue(PreferenceKeys.STATE);

        EndPointInterfaceWLM endPointInterface = APIFactoryWLM.getRetrofitClientWLM(EnterCardDetails.this).create(EndPointInterfaceWLM.class);
        Call<ResponseBody> call = endPointInterface.getAllStates();

        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                // Hiding the bar first means every response path ends it, whatever the parsing
                // below does.
                CustomProgressBar.hideProgressBar();

                if (response.isSuccessful()) {
                    if (response.code() == HttpURLConnection.HTTP_OK) {

                        try {
                            JSONArray stateCodeArray = new JSONArray(HelperMethods.responseYesSuccessful(response));

                            // The loop reads the filtered array, not the raw one, so only entries
                            // kept by filterStates can set the input type.
                            stateCodeArray = JSONResponseHelper.filterStates(stateCodeArray);

                            Set<String> countryStateSet = new LinkedHashSet<String>();

                            List<String> stateCodesList = new ArrayList<String>();

                            // Each entry must have "State", "Statecode" and "Country" strings; if
                            // any is missing, getString throws, the catch ends the whole loop, and
                            // the input type stays as it was.
                            for (int i = 0; i < stateCodeArray.length(); i++) {
                                SelectStateModel selectStateModel = new SelectStateModel();
                                selectStateModel.setState(stateCodeArray.getJSONObject(i).getString("State"));
                                selectStateModel.setStateCode(stateCodeArray.getJSONObject(i).getString("Statecode"));
                                selectStateModel.setCountry(stateCodeArray.getJSONObject(i).getString("Country"));
                                countryStateSet.add(stateCodeArray.getJSONObject(i).getString("Country"));
                                stateCodesList.add(stateCodeArray.getJSONObject(i).getString("State") + ", " + stateCodeArray.getJSONObject(i).getString("Country"));
                                listOfStates.add(selectStateModel);
                            }

                            // An empty list leaves the input type unchanged.
                            if(listOfStates.size() > 0){
                                // With a stored state code, each entry whose code matches sets the
                                // type: "USA" gives number input and "CANADA" gives text input,
                                // both compared ignoring case, so "usa" also counts; any other
                                // country changes nothing. With an empty stored code, text input
                                // is used.
                                if (!customerStateCode.equals("")) {
                                    for (int i = 0; i < listOfStates.size(); i++) {

                                        SelectStateModel selectStateModel = listOfStates.get(i);

                                        if (selectStateModel.getStateCode().equals(customerStateCode)) {
                                            // If several entries share the customer's code, the
                                            // last matching one in list order decides the input
                                            // type.
                                            if (selectStateModel.getCountry().equalsIgnoreCase("USA"))
                                                editTextZip.setInputType(InputType.TYPE_CLASS_NUMBER);
                                            else if (selectStateModel.getCountry().equalsIgnoreCase("CANADA"))
                                                editTextZip.setInputType(InputType.TYPE_CLASS_TEXT);
                                        }
                                    }
                                }else{
                                    editTextZip.setInputType(InputType.TYPE_CLASS_TEXT);
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (t != null) {
                    t.printStackTrace();
                }
                CustomProgressBar.hideProgressBar();
            }
        });
    }

    /**
     * This method is used to validate the different fields of the option of payment
     */
    private void validateCard() {
        // Dashes are removed so the Card sees digits only; for example, "1234-5678" becomes
        // "12345678".
        String strCardNumber = editTextCardNumber.getText().toString().replace("-", "").trim();
        String strCvv = editTextCvv.getText().toString().trim();
        String strZip = editTextZip.getText().toString().trim();

        // Empty month or year fields become 0 so the Card can still be built; the hasText checks
        // below report those empty fields before any date check relies on the zeros.
        Integer cardMonth = 0, cardYear = 0;

        if (!editTextMonth.getText().toString().trim().equals(""))
            cardMonth = Integer.parseInt(editTextMonth.getText().toString().trim());
        if (!editTextYear.getText().toString().trim().equals(""))
            cardYear = Integer.parseInt(editTextYear.getText().toString());

        // The Card is built once from these values, and each check below queries the same object.
        Card cardToValidate = new Card(strCardNumber, cardMonth,
                cardYear,
                strCvv);

        // Checks run in order and only the first failure is shown, so specific messages (number,
        // month, year, CVV) come before the general validateCard message and the zip checks.
        if (!Validation.hasText(editTextCardNumber))
            DialogConstant.showValidationMessage(EnterCardDetails.this,
                    getResources().getString(R.string.val_enter_card_number));
        else if (!cardToValidate.validateNumber())
            DialogConstant.showValidationMessage(EnterCardDetails.this,
                    getResources().getString(R.string.val_valid_card_number));
        else if (editTextCardNumber.getText().toString().trim().endsWith("-"))
            DialogConstant.showValidationMessage(EnterCardDetails.this,
                    getResources().getString(R.string.val_valid_card_number));
        else if (!Validation.hasText(editTextMonth))
            DialogConstant.showValidationMessage(EnterCardDetails.this,
                    getResources().getString(R.string.val_month));
        else if (!cardToValidate.validateExpMonth())
            DialogConstant.showValidationMessage(EnterCardDetails.this,
                    getResources().getString(R.string.val_card_exp_month));
        else if (!Validation.hasText(editTextYear))
            DialogConstant.showValidationMessage(EnterCardDetails.this,
                    getResources().getString(R.string.val_year));
        else if (hasYearPassed(Integer.parseInt(editTextYear.getText().toString()), Calendar.getInstance()))
            DialogConstant.showValidationMessage(EnterCardDetails.this,
                    getResources().getString(R.string.val_card_val_year));
        else if (!cardToValidate.validateExpiryDate())
            DialogConstant.showValidationMessage(EnterCardDetails.this,
                    getResources().getString(R.string.val_card_val_date));
        else if (!Validation.hasText(editTextCvv))
            DialogConstant.showValidationMessage(EnterCardDetails.this,
                    getResources().getString(R.string.val_cvv));
        else if (!cardToValidate.validateCVC())
            DialogConstant.showValidationMessage(EnterCardDetails.this,
                    getResources().getString(R.string.val_card_valid_cvv));
        else if (!cardToValidate.validateCard())
            DialogConstant.showValidationMessage(EnterCardDetails.this,
                    getResources().getString(R.string.val_card_valid));
        else if (!Validation.hasText(editTextZip))
            DialogConstant.showValidationMessage(EnterCardDetails.this,
                    getResources().getString(R.string.val_zip));
        else if (strZip.length() < 5)
            DialogConstant.showValidationMessage(EnterCardDetails.this,
                    getResources().getString(R.string.val_zip_length), false);
        else {
            // The map carries the dash-free number and the trimmed month, year, CVV and zip,
            // exactly as typed, not the normalized year.
            HashMap<String, String> cardDetailsMap = new HashMap<>();
            cardDetailsMap.put("AcctNum", strCardNumber);
            cardDetailsMap.put("Month", editTextMonth.getText().toString().trim());
            cardDetailsMap.put("Year", editTextYear.getText().toString().trim());
            cardDetailsMap.put("Cvv", editTextCvv.getText().toString().trim());
            cardDetailsMap.put("ZipCode", editTextZip.getText().toString().trim());

            Intent confirmActivity;

            // The flow key picks the confirmation screen: add funds, vacuum time and gift each
            // have their own, and every other key, including "", goes to PlanConfirmation.
            if (comingFor.equals(IntentKeys.ADD_FUNDS.getKey())) {
                confirmActivity = new Intent(EnterCardDetails.this, FundsConfirmation.class);
            } else if (comingFor.equals(IntentKeys.ADD_VACUUM_TIME.getKey())) {
                confirmActivity = new Intent(EnterCardDetails.this, VacuumTimeConfirmation.class);
            } else if (comingFor.equals(IntentKeys.GIFT.getKey())) {
                confirmActivity = new Intent(EnterCardDetails.this, GiftConfirmation.class);
                // The recipient values are copied from the launching Intent only in the gift flow,
                // and each is forwarded under the same key it arrived with.
                strRecipientName = getIntent().getStringExtra(IntentKeys.RECIPIENT_NAME.getKey());
                strRecipientPhone = getIntent().getStringExtra(IntentKeys.RECIPIENT_PHONE.getKey());
                strRecipientEmail = getIntent().getStringExtra(IntentKeys.RECIPIENT_EMAIL.getKey());
                strRecipientMessage = getIntent().getStringExtra(IntentKeys.RECIPIENT_MESSAGE.getKey());
                strSelected = getIntent().getStringExtra(IntentKeys.RECIPIENT_SELECTED.getKey());
                confirmActivity.putExtra(IntentKeys.RECIPIENT_NAME.getKey(), strRecipientName);
                confirmActivity.putExtra(IntentKeys.RECIPIENT_PHONE.getKey(), strRecipientPhone);
                confirmActivity.putExtra(IntentKeys.RECIPIENT_EMAIL.getKey(), strRecipientEmail);
                confirmActivity.putExtra(IntentKeys.RECIPIENT_MESSAGE.getKey(), strRecipientMessage);
                confirmActivity.putExtra(IntentKeys.RECIPIENT_SELECTED.getKey(), strSelected);
            } else {
                confirmActivity = new Intent(EnterCardDetails.this, PlanConfirmation.class);
            }

            // Every confirmation screen receives the flow key, the plan and the card map,
            // whichever screen was chosen.
            confirmActivity.putExtra(IntentKeys.COMING_FOR.getKey(), this.comingFor);
            confirmActivity.putExtra(IntentKeys.PLAN_DETAIL.getKey(), planModel);
            confirmActivity.putExtra(IntentKeys.CARD_DETAIL.getKey(), cardDetailsMap);
            // Connectivity is checked again at Next; when offline, a dialog is shown and no screen
            // is started, and the typed values stay in place.
            if (CheckInternet.isInternetOn(this)) {
                startActivity(confirmActivity);
            } else {
                DialogConstant.showInternetNotWorking(this);
            }
        }
    }

    /**
     * This method  used to Determine if now (current date in given calendar) is past the given
     * expiration year.
     *
     * @param expYear  The expiration year
     * @param calendar Calendar to determine
     * @return boolean true if yes otherwise false
     */

    static boolean hasYearPassed(int expYear, Calendar calendar) {
        // nowYear and the later calendar.get call read the same field of the same calendar, so
        // both comparisons use the same current year.
        int nowYear = calendar.get(Calendar.YEAR);
        int normalizedExpYear = normalizeYear(expYear, calendar);

        // Returns true only when the normalized expiry year is strictly earlier than the current
        // year.
        return normalizedExpYear != nowYear && normalizedExpYear < calendar.get(Calendar.YEAR);
    }

    /**
     * Take a two digit year and turn it into the equivalent 4 digits by prefixing
     * the current century as defined by given calendar.
     *
     * @param year     The year to normalize
     * @param calendar The calendar containing the decade
     * @return int the normalized year
     */
    static int normalizeYear(int year, Calendar calendar) {
        // Only values from 0 to 99 are expanded; 100 and above, and negatives, are returned
        // unchanged.
        if (year < 100 && year >= 0) {
            String centuryPrefixString = String.valueOf(calendar.get(Calendar.YEAR));
            // Dropping the last two digits of the current year gives the century prefix; "%02d"
            // then pads the input, so with a current year of 2031, a year of 7 becomes "20" +
            // "07", which is 2007.
            String extractedString = centuryPrefixString.substring(0, centuryPrefixString.length() - 2);
            String yearString = String.format(Locale.US, "%s%02d", extractedString, year);
            year = Integer.parseInt(yearString);
        }
        return year;
    }
}
