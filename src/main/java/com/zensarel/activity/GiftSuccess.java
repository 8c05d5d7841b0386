/*
 * Shows the final receipt of a gift: the plan from the PLAN_DETAIL extra, the recipient's name,
 * the phone or email the gift was sent to, and a barcode image. onCreate builds the views first so
 * that getValuesFromIntent can write into them. The CodeGenerator then works off the main flow and
 * reports to onResult, which places the bitmap. The only ways off this screen lead to the menu.
 */
package com.zensarel.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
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
 * End of a gift purchase: the gift, who it went to, and the gift's code from the BARCODE extra as
 * text and barcode. Back is disabled; home and OK open the menu.
 */
public class GiftSuccess extends AppCompatActivity implements CodeGenerator.ResultListener {

    private Toolbar toolBar;
    private ImageView moveToHome, moveBack, barcodeImage;
    private RelativeLayout barCodeLayout;
    private TextView headerTitle, giftName, giftAmount, recipientName, recipientPhoneEmail, barCodeNumber, okButton;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift_success);
        // The views must exist before getValuesFromIntent, because it writes straight into them.
        initViews();
        getValuesFromIntent();
    }

    private void initViews() {
        toolBar = (Toolbar) findViewById(R.id.common_tool_bar);
        moveToHome = (ImageView) toolBar.findViewById(R.id.image_view_home);
        moveToHome.setOnClickListener(listenersForTheScreen);
        moveBack = (ImageView) toolBar.findViewById(R.id.image_view_back);
        // The back arrow is hidden to match the disabled back key, which leaves home and OK as the
        // only exits.
        moveBack.setVisibility(View.GONE);
        headerTitle = (TextView) toolBar.findViewById(R.id.header_title);
        headerTitle.setText(getResources().getString(R.string.tool_bar_header_gift_success));

        barCodeLayout = (RelativeLayout) findViewById(R.id.bar_code_layout);
        // The barcode area is 30% of the screen height, as on the other success screens.
        barCodeLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                (HelperMethods.calculateHeightOfScreen(GiftSuccess.this) * 30) / 100));
        barcodeImage = (ImageView) findViewById(R.id.barcode_image);
        barCodeNumber = (TextView) findViewById(R.id.bar_code_number);

        giftName = (TextView) findViewById(R.id.text_view_gift_name);
        giftAmount = (TextView) findViewById(R.id.text_view_gift_amount);
        recipientName = (TextView) findViewById(R.id.text_view_recipient_name);
        recipientPhoneEmail = (TextView) findViewById(R.id.text_view_email_phone);

        okButton = (TextView) findViewById(R.id.ok_button);
        okButton.setOnClickListener(listenersForTheScreen);
    }

    private void getValuesFromIntent() {
        // The launching screen must supply the extras bundle and a PLAN_DETAIL parcel, since both
        // are dereferenced without a check.
        PlanModel planModel = getIntent().getExtras().getParcelable(IntentKeys.PLAN_DETAIL.getKey());
        giftName.setText(planModel.getTitle());
        // formatPrice supplies only the number, and the dollar sign is added here.
        giftAmount.setText("$" + HelperMethods.formatPrice(planModel.getAmount()));

        recipientName.setText(getIntent().getStringExtra(IntentKeys.RECIPIENT_NAME.getKey()));
        // The gift went to the phone or the email the sender chose, as on GiftConfirmation.
        if ("PHONE".equals(getIntent().getStringExtra(IntentKeys.RECIPIENT_SELECTED.getKey()))) {
            recipientPhoneEmail.setText(getIntent().getStringExtra(IntentKeys.RECIPIENT_PHONE.getKey()));
        } else {
            recipientPhoneEmail.setText(getIntent().getStringExtra(IntentKeys.RECIPIENT_EMAIL.getKey()));
        }

        // The code may be "" when the sale returned no prepaid; the number then shows a hyphen.
        String code = getIntent().getStringExtra(IntentKeys.BARCODE.getKey());
        CodeGenerator generator = new CodeGenerator();
        if (code != null && !code.equals("")) {
            // The barcode encodes the code as transformed by showingVacuumWalletBarCode, while the
            // text under it shows the raw code.
            generator.generateBarFor(HelperMethods.showingVacuumWalletBarCode(code));
            barCodeNumber.setText(code);
        } else {
            barCodeNumber.setText(getResources().getString(R.string.blank_hyphen));
        }
        // The listener is registered before execute, so onResult is in place when the generator
        // reports back.
        generator.setResultListener(this);
        generator.execute();
    }

    @Override
    public void onResult(Bitmap bitmap) {
        barcodeImage.setImageBitmap(bitmap);
    }

    /**
     * Home and OK do the same thing, and no other view on this screen uses this listener.
     */
    View.OnClickListener listenersForTheScreen = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.image_view_home:
                case R.id.ok_button:
                    ActivityUtils.getInstance().moveToMenuScreen(GiftSuccess.this);
                    break;
            }
        }
    };

    /**
     * Left empty so back cannot return to the payment screens.
     */
    @Override
    public void onBackPressed() {

    }
}
