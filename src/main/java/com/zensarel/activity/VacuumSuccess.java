/*
 * Shows the result of a vacuum plan choice: the plan's title and price, plus a code from the
 * intent as text and as a barcode. getValuesFromIntent must run before initViews, which reads both
 * values it stores. The barcode comes from a CodeGenerator that reports back through onResult. The
 * back icon is hidden, so the home icon and the OK button, which both open the menu screen, are
 * the ways on from here.
 */
package com.zensarel.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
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
import com.zensarel.data.PlanModel;
import com.zensarel.utility.ActivityUtils;
import com.zensarel.utility.CodeGenerator;
import com.zensarel.utility.HelperMethods;
import com.zensarel.utility.IntentKeys;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Activity showing a chosen vacuum plan with its barcode; receives the generated image through
 * CodeGenerator.ResultListener.
 */
public class VacuumSuccess extends AppCompatActivity implements CodeGenerator.ResultListener {

    private RelativeLayout barCodeInstructionsLayout, barCodeLayout;
    private ImageView barcodeImage, moveToHome, moveBack;
    private Toolbar toolBar;
    private TextView instructionsText, barCodeNumber, okButton, vacuumPlanName, vacuumPlanAmount;


    /**
     * Plan from the PLAN_DETAIL extra; supplies the title and amount shown on screen.
     */
    private PlanModel planModelCameFromIntent;
    /**
     * Code from the SELECTED extra; shown as text and turned into the barcode.
     */
    private String codeCameFromIntent = "";

    @Override
    protected void attachBaseContext(Context newBase){
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vacuum_success);
        getValuesFromIntent();
        initViews();
    }

    /**
     * Method to get values from intent.
     */
    private void getValuesFromIntent() {
        // Both values come from the intent extras; initViews uses the plan's title and amount and
        // the code string.
        planModelCameFromIntent = getIntent().getExtras().getParcelable(IntentKeys.PLAN_DETAIL.getKey());
        codeCameFromIntent = getIntent().getExtras().getString(IntentKeys.SELECTED.getKey());
    }

    /**
     * This method helps to initialize the UI.
     */
    private void initViews() {
        toolBar = (Toolbar) findViewById(R.id.common_tool_bar);
        moveToHome = (ImageView) toolBar.findViewById(R.id.image_view_home);
        moveToHome.setOnClickListener(listenersForTheScreen);

        moveBack = (ImageView) toolBar.findViewById(R.id.image_view_back);
        moveBack.setOnClickListener(listenersForTheScreen);
        // Hiding back leaves home and OK as the on-screen ways out, both going to the menu.
        moveBack.setVisibility(View.GONE);

        barCodeLayout = (RelativeLayout) findViewById(R.id.bar_code_layout);
        // The barcode area is 30% of screen height. For example, 1280 px gives 384 px.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                HelperMethods.calculateHeightOfScreen(this) * 30 / 100);
        barCodeLayout.setLayoutParams(params);

        barcodeImage = (ImageView) findViewById(R.id.barcode_image);

        barCodeNumber = (TextView) findViewById(R.id.bar_code_number);
        // The text shows the raw code; the barcode below is built from the form returned by
        // showingVacuumWalletBarCode.
        barCodeNumber.setText(codeCameFromIntent);

        // Here the barcode text and listener are both set before execute starts the generator, so
        // the result reaches onResult.
        CodeGenerator codeGenerator = new CodeGenerator();
        codeGenerator.generateBarFor(HelperMethods.showingVacuumWalletBarCode(codeCameFromIntent));
        codeGenerator.setResultListener(this);
        codeGenerator.execute();

        okButton = (TextView) findViewById(R.id.ok_button);
        okButton.setOnClickListener(listenersForTheScreen);

        vacuumPlanName = (TextView) findViewById(R.id.vacuum_plan_name);
        vacuumPlanName.setText(planModelCameFromIntent.getTitle());

        vacuumPlanAmount = (TextView) findViewById(R.id.vacuum_plan_amount);
        // The amount is prefixed with "$" after formatting through HelperMethods.formatPrice.
        vacuumPlanAmount.setText("$" + HelperMethods.formatPrice(planModelCameFromIntent.getAmount()));

        barCodeInstructionsLayout = (RelativeLayout) findViewById(R.id.bar_code_instructions_layout);

        instructionsText = (TextView) findViewById(R.id.instructions_text);
    }


    @Override
    public void onResult(Bitmap bitmap) {
        // ResultListener callback: places the generated barcode bitmap into barcodeImage.
        barcodeImage.setImageBitmap(bitmap);
    }

    /**
     * Method to show the information dialog which asks about the information of bar code stuff.
     */
    private void showBarCodeInfo() {
        final Dialog termsAlert = new Dialog(VacuumSuccess.this);
        termsAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        termsAlert.setCancelable(false);
        termsAlert.setCanceledOnTouchOutside(false);
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        termsAlert.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        termsAlert.setContentView(R.layout.dialog_terms_signup);
        TextView header = (TextView) termsAlert.findViewById(R.id.terms_header);
        header.setText(getResources().getString(R.string.instructions));

        TextView textTerms = (TextView) termsAlert.findViewById(R.id.terms_text);
        textTerms.setText(getResources().getString(R.string.bar_code_detail));

        ImageView close = (ImageView) termsAlert.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                termsAlert.dismiss();
            }
        });
        termsAlert.show();
    }

    /**
     * Listener for the buttons working on the screen
     */
    View.OnClickListener listenersForTheScreen = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.image_view_back:
                    finish();
                    break;

                case R.id.image_view_home:
                    ActivityUtils.getInstance().moveToMenuScreen(VacuumSuccess.this);
                    break;

                case R.id.ok_button:
                    // OK leads to the menu screen, the same as the home icon.
                    ActivityUtils.getInstance().moveToMenuScreen(VacuumSuccess.this);
                    break;
            }
        }
    };

    /**
     * Pointer capture changes are ignored; the override has an empty body.
     */
    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {}
}
