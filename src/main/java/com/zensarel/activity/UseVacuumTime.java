/*
 * Shows a prepaid vacuum code as text and as a barcode, with the vacuum name above it, both taken
 * from intent extras. initView sizes the barcode area and fills the texts, then starts a
 * CodeGenerator with this activity as its ResultListener, and onResult puts the returned bitmap
 * into the image view. The toolbar offers back, which closes the screen, and home, which opens the
 * menu.
 */
package com.zensarel.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensarel.R;
import com.zensarel.data.database.SalesBean;
import com.zensarel.utility.ActivityUtils;
import com.zensarel.utility.CodeGenerator;
import com.zensarel.utility.HelperMethods;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Activity displaying a prepaid vacuum code for scanning; receives the generated barcode through
 * CodeGenerator.ResultListener.
 */
public class UseVacuumTime extends AppCompatActivity implements CodeGenerator.ResultListener {

    private RelativeLayout barCodeLayout;
    private ImageView barcodeImage, moveToHome, moveBack;
    private Toolbar toolBar;
    private TextView barCodeNumber, vacuumTimeDisclaimer, vacuum_time;

    private SalesBean salesBean;

    /**
     * Keeps the raw "Prepaid_Code" extra, the same text shown in barCodeNumber.
     */
    private String prepaidCode;

    @Override
    protected void attachBaseContext(Context newBase){
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_use_vacuum_time);
        initView();
    }

    /**
     * This method initialize the views on the screen.
     */
    private void initView() {
        barCodeLayout = (RelativeLayout) findViewById(R.id.bar_code_layout);
        // The barcode area is 30% of screen height, so 1920 px becomes 1920 * 30 / 100 = 576 px.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
        HelperMethods.calculateHeightOfScreen(this) * 30 / 100);
        barCodeLayout.setLayoutParams(params);

        barcodeImage = (ImageView) findViewById(R.id.barcode_image);

        barCodeNumber = (TextView) findViewById(R.id.bar_code_number);

        toolBar = (Toolbar) findViewById(R.id.common_tool_bar);
        moveToHome = (ImageView) toolBar.findViewById(R.id.image_view_home);
        moveToHome.setOnClickListener(listenersForTheScreen);

        moveBack = (ImageView) toolBar.findViewById(R.id.image_view_back);
        moveBack.setOnClickListener(listenersForTheScreen);

        vacuum_time = (TextView) findViewById(R.id.vacuum_time);
        // The title comes from the "Vacuum_Name" extra; without it the text view gets null.
        vacuum_time.setText(getIntent().getStringExtra("Vacuum_Name"));

        vacuumTimeDisclaimer = (TextView) findViewById(R.id.vacuumTimeDisclaimer);
        // The disclaimer resource is HTML, so it goes through Html.fromHtml to keep its
        // formatting.
        vacuumTimeDisclaimer.setText(Html.fromHtml(getString(R.string.disclaimer_text_vacuum)));

        setBarCodeForPosition();
    }

    /*
     * This method generates the bar code for the prepaid code passed in the intent.
     */
    private void setBarCodeForPosition() {
        // The text view shows the raw prepaid code, while the barcode is generated from the form
        // returned by showingVacuumWalletBarCode.
        barCodeNumber.setText(getIntent().getStringExtra("Prepaid_Code"));
        CodeGenerator codeGenerator = new CodeGenerator();
        // The listener is registered before execute so the finished bitmap reaches onResult.
        codeGenerator.setResultListener(this);
        codeGenerator.execute();
        codeGenerator.generateBarFor(HelperMethods.showingVacuumWalletBarCode(getIntent().getStringExtra("Prepaid_Code")));
        prepaidCode = getIntent().getStringExtra("Prepaid_Code");
    }

    @Override
    public void onResult(Bitmap bitmap) {
        // ResultListener callback: places the generated barcode bitmap into barcodeImage.
        barcodeImage.setImageBitmap(bitmap);
    }

    /**
     * Listener for the buttons working on the screen.
     */
    View.OnClickListener listenersForTheScreen = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Back closes this screen, and home goes to the menu through ActivityUtils.
            switch (view.getId()) {
                case R.id.image_view_back:
                    finish();
                    break;

                case R.id.image_view_home:
                    ActivityUtils.getInstance().moveToMenuScreen(UseVacuumTime.this);
                    break;
            }
        }
    };
}
