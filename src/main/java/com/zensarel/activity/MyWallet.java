/*
 * Shows the customer's wallet balance and prepaid code along with a barcode for that code. On
 * create it reads customer preferences, opens the wallet dataset through CognitoSyncClientManager,
 * converts each non-deleted record's JSON value into a SalesBean, and passes the dataset to
 * DataSynchronization. The sync outcome arrives through the RefreshPage callbacks: synced records
 * replace the list, while no records or a failure keep the locally read list. In each case
 * initViews then binds and fills the screen from the first SalesBean, and CodeGenerator delivers
 * the barcode bitmap to onResult.
 */
package com.zensarel.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.zensarel.R;
import com.zensarel.cognito.CognitoSyncClientManager;
import com.zensarel.cognito.DataSynchronization;
import com.zensarel.data.JsonToSalesBean;
import com.zensarel.data.database.SalesBean;
import com.zensarel.data.preference.DRBDataSet;
import com.zensarel.data.preference.DRBPreference;
import com.zensarel.data.preference.PreferenceKeys;
import com.zensarel.utility.ActivityUtils;
import com.zensarel.utility.CodeGenerator;
import com.zensarel.utility.CustomProgressBar;
import com.zensarel.utility.HelperMethods;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MyWallet extends AppCompatActivity implements CodeGenerator.ResultListener, DataSynchronization.RefreshPage {

    private Toolbar toolBar;
    private ImageView moveToHome;
    private ImageView moveBack;
    private TextView headerTitle;
    private RelativeLayout barCodeLayout;
    private RelativeLayout forUsingFundBarCodeLayout;
    private TextView myWalletText;
    private TextView walletBalance;
    private TextView buttonAddFunds;
    private TextView myWalletDisclaimer;
    private ImageView barcodeImage;
    private TextView barCodeNumber;
    /**
     * Numeric copy of currentBalance, used only to decide whether the wallet text and the
     * fund-usage section are shown.
     */
    private double walletBalanceDouble;
    private ScrollView scrollView;
    private static Integer WALLET_RESULT_CODE = 302;

    /**
     * Both this and prepaidCode are set from the first SalesBean in initViews, and both are empty
     * when the list is empty.
     */
    private String currentBalance = "";
    private String prepaidCode = "";

    // customer code and id is taken from preference
    private String customerID = "";
    private String customerCode = "";
    private String customerLastName = "";
    /**
     * Built from local records in getWalletBalanceFromLocalDB and replaced by synced records in
     * loadUpdatedRecordsFromAWS; initViews reads only its first entry.
     */
    private List<SalesBean> salesList = null;
    /**
     * The wallet dataset, opened through CognitoSyncClientManager and handed to
     * DataSynchronization together with this activity.
     */
    private Dataset dataset;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_wallet);

        // Views are not bound here. initViews is reached only through showTheUIAfterSycFinished,
        // so the screen is filled after the local read and the sync callback.
        getCustomerPreference();

        // from customer local DB
        getWalletBalanceFromLocalDB();

    }


    /**
     * getCustomerPreference
     */
    private void getCustomerPreference() {
        customerID = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_ID_KEY);
        customerCode = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_CODE_KEY);
        customerLastName = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_LAST_NAME);
    }


    private void getWalletBalanceFromLocalDB() {
        try {
            // The progress bar shown here is hidden by the RefreshPage callbacks, not by this
            // method.
            CustomProgressBar.showProgressBar(MyWallet.this, false);
            salesList = new ArrayList<>();

            dataset = CognitoSyncClientManager.getInstance().openOrCreateDataset(DRBDataSet.WALLET.getKey());
            List<Record> records = dataset.getAllRecords();

            for (int i = 0; i < records.size(); i++) {
                Record record = records.get(i);
                // Deleted records are skipped, and each remaining value must be a JSON object
                // string. If a value fails to parse, the catch below logs it, which ends the loop
                // before DataSynchronization is created.
                if (!record.isDeleted()) {
                    JSONObject jsonObject = new JSONObject(record.getValue());

                    // use this json object to get to the method to convert to sales bean
                    // and call the getter setters to set the value

                    JsonToSalesBean jsonToSalesBean = new JsonToSalesBean(jsonObject);
                    SalesBean salesBean = jsonToSalesBean.convertJsonToSalesBean();

                    salesList.add(salesBean);
                }
            }

            // DataSynchronization receives this activity and the dataset; its result comes back
            // through getDataSetAndRecord or failure.
            new DataSynchronization(MyWallet.this, dataset);
        } catch (Exception e) {

            Log.e("DRB", e.toString());
        }
    }


    @Override
    public void getDataSetAndRecord(Dataset dataset, final List<Record> syncResultRecordsList) {
        // Hiding the bar and rebuilding views are posted with runOnUiThread, so they run on the UI
        // thread whichever thread delivers the callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    CustomProgressBar.hideProgressBar();
                } catch (Exception e) {
                    Log.e("DRB", e.toString());
                }
                // Example: two synced records replace the locally read list with those two
                // entries; an empty sync result keeps the list read from the device.
                if (syncResultRecordsList.size() > 0) {
                    loadUpdatedRecordsFromAWS(syncResultRecordsList);
                } else {
                    // if there is not sync records to sync
                    showTheUIAfterSycFinished();
                }

            }
        });
    }


    @Override
    public void failure(DataStorageException dse) {
        try {
            CustomProgressBar.hideProgressBar();
        } catch (Exception e) {
            Log.e("DRB", e.toString());

        }
        // The records already read from the device are shown as they are.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showTheUIAfterSycFinished();
            }
        });
    }


    private void loadUpdatedRecordsFromAWS(List<Record> records) {
        try {
            // Synced records replace the local list rather than extend it, and deleted ones are
            // dropped. The UI rebuild sits inside the try, so a record that fails to parse is
            // logged and the screen is not rebuilt.
            salesList = new ArrayList<>();
            for (int i = 0; i < records.size(); i++) {
                Record record = records.get(i);
                if (!record.isDeleted()) {
                    JSONObject jsonObject = new JSONObject(record.getValue());

                    // use this json object to get to the method to convert to sales bean
                    // and call the getter setters to set the value

                    JsonToSalesBean jsonToSalesBean = new JsonToSalesBean(jsonObject);
                    SalesBean salesBean = jsonToSalesBean.convertJsonToSalesBean();

                    salesList.add(salesBean);
                }
            }

            // sync UI after getting all the records
            showTheUIAfterSycFinished();

        } catch (Exception e) {
            Log.e("DRB", e.toString());
        }
    }



    /**
     * Binds the views and fills them from salesList, so it must run after the list is built.
     */
    private void initViews() {

        toolBar = (Toolbar) findViewById(R.id.common_tool_bar);

        moveToHome = (ImageView) toolBar.findViewById(R.id.image_view_home);
        moveToHome.setOnClickListener(listenersForTheScreen);

        moveBack = (ImageView) toolBar.findViewById(R.id.image_view_back);
        moveBack.setOnClickListener(listenersForTheScreen);

        myWalletText = (TextView) findViewById(R.id.my_wallet_text);

        scrollView = (ScrollView) findViewById(R.id.scroll_view);

        barCodeLayout = (RelativeLayout) findViewById(R.id.bar_code_layout);

        // The barcode area is 30% of the screen height. Multiplying before dividing keeps integer
        // precision: a height of 1920 gives 1920*30/100 = 576, whereas 30/100 evaluated first
        // would be 0.
        RelativeLayout.LayoutParams barcodeTopLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                HelperMethods.calculateHeightOfScreen(MyWallet.this) * 30 / 100);
        barCodeLayout.setLayoutParams(barcodeTopLayout);

        // button Add funds
        buttonAddFunds = (TextView) findViewById(R.id.button_add_funds);
        buttonAddFunds.setOnClickListener(listenersForTheScreen);

        forUsingFundBarCodeLayout = (RelativeLayout) findViewById(R.id.for_using_fund_bar_code_layout);

        myWalletDisclaimer = (TextView) findViewById(R.id.my_wallet_disclaimer);
        // Html.fromHtml renders the markup held in the disclaimer string resource.
        myWalletDisclaimer.setText(Html.fromHtml(getString(R.string.disclaimer_text_use_funds)));

        barcodeImage = (ImageView) findViewById(R.id.barcode_image);
        barCodeNumber = (TextView) findViewById(R.id.bar_code_number);

        // pre payment code
        if (salesList.size() > 0) {
            // Only the first SalesBean is used: its sale price becomes the balance and its prepaid
            // code the barcode value. The balance is then stored under WALLET_CURR_BALANCE, as an
            // empty string when there are no records.
            currentBalance = salesList.get(0).getSale_price();
            prepaidCode = salesList.get(0).getPrepaid_code();
        } else {
            prepaidCode = "";
            currentBalance = "";
        }
        // setting current balance
        DRBPreference.getInstance(this).addValue(PreferenceKeys.WALLET_CURR_BALANCE, currentBalance);

        CodeGenerator barCodeGenerator = new CodeGenerator();
        // The barcode is generated from showingVacuumWalletBarCode(prepaidCode), while the text
        // shows the raw code. With no code, the blank_hyphen string is shown and generateBarFor is
        // not called.
        if (!prepaidCode.equals("")) {
            String codeForGeneratingBarcode = HelperMethods.showingVacuumWalletBarCode(prepaidCode);
            barCodeGenerator.generateBarFor(codeForGeneratingBarcode);
            barCodeNumber.setText(prepaidCode);
        } else {
            barCodeNumber.setText(getResources().getString(R.string.blank_hyphen));
        }
        // The listener is registered before execute, so onResult can receive the generated bitmap.
        barCodeGenerator.setResultListener(this);
        barCodeGenerator.execute();

        walletBalance = (TextView) findViewById(R.id.wallet_balance);

        // setting balance
        if (currentBalance.equals("")) {
            // Example: an empty balance shows "$0.00" and counts as 0; "12.5" shows "$" followed
            // by the formatPrice output and parses to 12.5.
            walletBalance.setText("$0.00");
            walletBalanceDouble = 0.00;
        } else {
            walletBalance.setText("$" + HelperMethods.formatPrice(currentBalance));
            walletBalanceDouble = Double.parseDouble(currentBalance);
        }


        // A balance of zero or less hides the wallet text. A positive balance shows that text and
        // the fund-usage barcode section, then scrolls to the top.
        if (walletBalanceDouble <= 0.00) {
            myWalletText.setVisibility(View.GONE);
        } else {
            myWalletText.setVisibility(View.VISIBLE);
            forUsingFundBarCodeLayout.setVisibility(View.VISIBLE);
            scrollUpFilter();
        }
    }


    @Override
    public void onBackPressed() {
        // System back always returns to the menu screen instead of the previous activity.
        ActivityUtils.getInstance().moveToMenuScreen(MyWallet.this);
    }


    @Override
    public void onResult(Bitmap result) {
        // Receives the barcode bitmap generated by CodeGenerator.
        barcodeImage.setImageBitmap(result);
    }


    // animating scroll view
    private void scrollUpFilter() {
        // The Handler is created on the calling thread, so the posted scroll runs there after the
        // worker thread has slept for 100 ms, letting the visibility changes take effect before
        // the scroll.
        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Log.e("DRB", e.toString());
                }
                // Do something after 100ms
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(View.FOCUS_UP);
                    }
                });
            }
        });
        thread.start();
    }


    // animating scroll view
    private void scrollDownFilter() {
        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Log.e("DRB", e.toString());
                }
                // Do something after 100ms
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(View.FOCUS_DOWN);
                    }
                });
            }
        });
        thread.start();
    }


    /**
     * Showing UI after the sync finished
     */
    public void showTheUIAfterSycFinished() {
        // setting UI after AWS sync is complete
        initViews();
    }


    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }


    /**
     * listeners for the screen
     */
    View.OnClickListener listenersForTheScreen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                // Add funds starts AddFunds as a plain activity; any exception raised while
                // starting it is only logged.
                case R.id.button_add_funds:
                    Intent myWalletIntent;
                    try {
                        myWalletIntent = new Intent(MyWallet.this, AddFunds.class);
                        startActivity(myWalletIntent);

                    } catch (Exception e) {
                        Log.e("DRB", e.toString());
                    }

                    break;

                case R.id.image_view_back:
                    // The back and home icons both lead to the menu screen, matching
                    // onBackPressed.
                    ActivityUtils.getInstance().moveToMenuScreen(MyWallet.this);
                    break;

                case R.id.image_view_home:
                    ActivityUtils.getInstance().moveToMenuScreen(MyWallet.this);
                    break;

            }
        }
    };
}
