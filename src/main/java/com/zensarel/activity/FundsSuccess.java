/*
 * Shows the result of adding funds to a wallet. It displays the previous balance, the amount
 * added, the bonus and the new total, all read as strings from the launching intent's extras,
 * together with a barcode of the wallet code. onCreate reads stored customer values from
 * DRBPreference, then the extras, and then builds the views, so initViews can use both. A
 * CodeGenerator task renders the barcode and hands the bitmap back through onResult. The home icon
 * and the OK button both open the menu screen, the back arrow is hidden, and the hardware back
 * button is ignored.
 */
package com.zensarel.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensarel.R;
import com.zensarel.data.preference.DRBPreference;
import com.zensarel.data.preference.PreferenceKeys;
import com.zensarel.utility.ActivityUtils;
import com.zensarel.utility.CodeGenerator;
import com.zensarel.utility.HelperMethods;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class FundsSuccess extends AppCompatActivity implements CodeGenerator.ResultListener {

    private Toolbar toolBar;
    private ImageView moveBack;
    private RelativeLayout barCodeLayout,barCodeInstructionsLayout;
    private ImageView barcodeImage;
    private TextView barCodeNumber;
    private TextView instructionsText;
    private TextView existingWalletBal;
    private TextView fundsAddedAmount;
    private TextView bonusAddedAmount;
    private TextView totalBalanceAmount;
    private TextView okButton;
    private ImageView moveToHome;
    /**
     * Hidden in initViews when the bonus extra is exactly "0.0".
     */
    private RelativeLayout bonusAddedLayout = null;

    /**
     * These start as empty strings, but Bundle.getString returns null for a key that is absent.
     * After getValuesFromIntent, each of them can therefore be null.
     */
    private String walletCodeIntent = "";
    private String walletCurrBalIntent = "";
    private String walletPrevBalIntent = "";
    private String walletFundAddedIntent = "";
    private String walletAmountChanged = "";
    private String walletBonusAdded = "";

    //For getting the vacuum wallet preference.
    private String customerID = "";
    private String customerCode = "";
    private String customerLastName = "";

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_funds_success);
        // The order matters: preferences and extras must be loaded before initViews reads them.
        getCustomerPreference();
        getValuesFromIntent();
        initViews();
    }

    private void getCustomerPreference(){
        customerID = DRBPreference.getInstance(FundsSuccess.this).getValue(PreferenceKeys.CUSTOMER_ID_KEY);
        customerCode = DRBPreference.getInstance(FundsSuccess.this).getValue(PreferenceKeys.CUSTOMER_CODE_KEY);
        customerLastName = DRBPreference.getInstance(FundsSuccess.this).getValue(PreferenceKeys.CUSTOMER_LAST_NAME);
    }

    private void getValuesFromIntent(){
        if (getIntent() != null) {
            // Every amount arrives as a string extra. It is only formatted for display in
            // initViews and is never parsed here.
            walletCodeIntent = getIntent().getExtras().getString("WALLET_CODE");
            walletCurrBalIntent = getIntent().getExtras().getString("WALLET_CURR_BAL");
            walletPrevBalIntent = getIntent().getExtras().getString("WALLET_PREV_BAL");
            walletFundAddedIntent = getIntent().getExtras().getString("WALLET_FUND_ADDED");
            walletAmountChanged = getIntent().getExtras().getString("WALLET_AMT_CHANGED");
            walletBonusAdded = getIntent().getExtras().getString("WALLET_BONUS_ADDED");
        }
    }

    private void initViews(){
        toolBar = (Toolbar)findViewById(R.id.common_tool_bar);

        bonusAddedLayout = (RelativeLayout) findViewById(R.id.bonus_added_layout);

        moveToHome = (ImageView)toolBar.findViewById(R.id.image_view_home);
        moveToHome.setOnClickListener(listenersForTheScreen);
        moveBack = (ImageView)toolBar.findViewById(R.id.image_view_back);
        moveBack.setOnClickListener(listenersForTheScreen);
        moveBack.setVisibility(View.GONE);

        barCodeLayout = (RelativeLayout) findViewById(R.id.bar_code_layout);
        // The barcode area is set to 30% of the screen height using integer math. Multiplying
        // before dividing keeps precision: 1919 * 30 / 100 = 575, whereas 1919 / 100 * 30 would
        // give 570.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (HelperMethods.calculateHeightOfScreen(FundsSuccess.this) * 30) / 100);
        barCodeLayout.setLayoutParams(params);

        barcodeImage = (ImageView)findViewById(R.id.barcode_image);
        barCodeNumber = (TextView) findViewById(R.id.bar_code_number);
        barCodeNumber.setText(customerCode);

        CodeGenerator generator = new CodeGenerator();
        // With a non-empty wallet code, the generator receives the value from
        // showingVacuumWalletBarCode and the label shows the raw code. Otherwise the label shows a
        // hyphen placeholder and generateBarFor is not called. execute runs in both cases.
        if (walletCodeIntent != null && !walletCodeIntent.equals("")) {
            generator.generateBarFor(HelperMethods.showingVacuumWalletBarCode(walletCodeIntent));
            barCodeNumber.setText(walletCodeIntent);
        } else
            barCodeNumber.setText(getResources().getString(R.string.blank_hyphen));
        // The listener is registered before execute so that onResult receives the generated
        // bitmap.
        generator.setResultListener(this);
        generator.execute();

        existingWalletBal = (TextView) findViewById(R.id.existing_wallet_bal);
        // Each amount label is a dollar sign followed by whatever formatPrice returns for the raw
        // extra string.
        existingWalletBal.setText("$"+ HelperMethods.formatPrice(walletPrevBalIntent));

        fundsAddedAmount = (TextView) findViewById(R.id.funds_added_amount);
        fundsAddedAmount.setText("$"+HelperMethods.formatPrice(walletFundAddedIntent));

        bonusAddedAmount = (TextView) findViewById(R.id.bonus_added_amount);
        // An empty bonus string shows "$0.00" without calling formatPrice. A null bonus still goes
        // to formatPrice.
        if (walletBonusAdded != null && walletBonusAdded.equals("")){
            bonusAddedAmount.setText("$0.00");
        } else
            bonusAddedAmount.setText("$"+HelperMethods.formatPrice(walletBonusAdded));

        // Only the exact string "0.0" hides the bonus row. Values such as "0", "0.00" or an empty
        // string leave the row visible.
        if (walletBonusAdded != null && walletBonusAdded.equals("0.0")){
            bonusAddedLayout.setVisibility(View.GONE);
        }

        totalBalanceAmount = (TextView) findViewById(R.id.total_balance_amount);
        // Same rule as the bonus: an empty total shows "$0.00", and any other value, including
        // null, is passed to formatPrice.
        if (walletCurrBalIntent != null && walletCurrBalIntent.equals("")){
            totalBalanceAmount.setText("$0.00");
        }else
            totalBalanceAmount.setText("$"+HelperMethods.formatPrice(walletCurrBalIntent));

        okButton = (TextView) findViewById(R.id.ok_button);
        okButton.setOnClickListener(listenersForTheScreen);

        barCodeInstructionsLayout = (RelativeLayout) findViewById(R.id.bar_code_instructions_layout);
        instructionsText = (TextView) findViewById(R.id.instructions_text);

    }

    /**
     * Builds a dialog with no title that reuses the sign-up terms layout to show the barcode
     * instructions. Because it is neither cancelable nor closed by outside touches, only the close
     * icon dismisses it.
     */
    private void showBarCodeInfo() {
        final Dialog alert = new Dialog(this);
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
        // The transparent window background lets the layout's own background show instead of the
        // default dialog frame.
        alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alert.setContentView(R.layout.dialog_terms_signup);

        TextView title = (TextView) alert.findViewById(R.id.terms_header);
        title.setText(getResources().getString(R.string.instructions));

        TextView info = (TextView) alert.findViewById(R.id.terms_text);
        info.setText(getResources().getString(R.string.bar_code_detail));

        ImageView close = (ImageView) alert.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
            }
        });
        alert.show();
    }

    @Override
    public void onResult(Bitmap result) {
        // Called by CodeGenerator with the rendered barcode.
        barcodeImage.setImageBitmap(result);
    }

    View.OnClickListener listenersForTheScreen = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                // The back arrow does nothing here; initViews hides it anyway.
                case R.id.image_view_back:
                    break;
                case R.id.image_view_home:
                    ActivityUtils.getInstance().moveToMenuScreen(FundsSuccess.this);
                    break;
                case R.id.ok_button:
                    ActivityUtils.getInstance().moveToMenuScreen(FundsSuccess.this);
                    break;
            }
        }
    };

    /**
     * This empty override swallows the hardware back press, so the screen is left through the home
     * icon or the OK button.
     */
    @Override
    public void onBackPressed() {

    }
}
