/*
 * Shows the result of a plan purchase or change: the plan title and description, an optional next
 * billing or expiry date, and the customer code as text and as a barcode image. It also shows
 * instructions chosen by customer type. onCreate loads customer values from DRBPreference first,
 * then binds views, then reads the intent, because the intent step writes into the bound views.
 * CodeGenerator builds the barcode bitmap and delivers it back through onResult. The home icon and
 * the OK button both lead to the menu screen, and back presses are ignored.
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
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensarel.R;
import com.zensarel.data.PlanModel;
import com.zensarel.data.preference.DRBPreference;
import com.zensarel.data.preference.PreferenceKeys;
import com.zensarel.utility.ActivityUtils;
import com.zensarel.utility.CodeGenerator;
import com.zensarel.utility.HelperMethods;
import com.zensarel.utility.IntentKeys;

import java.util.HashMap;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class PlanSuccess extends AppCompatActivity implements CodeGenerator.ResultListener {

    private Toolbar toolBar;
    private ImageView moveToHome;
    private TextView headerTitle;
    private TextView borderForNextBillingDate;
    private LinearLayout next_billing_date;
    private TextView nextBillingDate;
    private TextView okButton;
    private RelativeLayout barCodeLayout;
    private TextView barCodeNumber;
    private ImageView barcodeImage;
    private PlanModel planModel;
    /**
     * Starts as "" so the check at the end of getValuesFromIntent has a non-null value when the
     * mode extra is missing or matches no known key.
     */
    private String comingFor = "";
    /**
     * Read from the intent in every mode except CLUB_PLAN_ZERO; it stays null in that mode.
     */
    private HashMap<String, String> cardDetail;
    private TextView text_view_plan_name;
    private TextView text_view_description;
    private RelativeLayout barCodeInstructionsLayout;
    private TextView instructionsText;
    private ImageView moveBack;
    private String strCardNumber;
    private String strMonth;
    private String strYear;
    private String strCvv = "";
    private String strZip;
    private String strSalesId = "";
    /**
     * These three customer values come from preferences in getCustomerPreference; customerCode
     * feeds the barcode text and image.
     */
    private String customerID = "";
    private String customerCode = "";
    private String customerLastName = "";

    /**
     * Both handled ids go to the menu screen. No other clicked id has a case here, so such clicks
     * do nothing.
     */
    View.OnClickListener listenersForTheScreen = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.image_view_home:
                    ActivityUtils.getInstance().moveToMenuScreen(PlanSuccess.this);
                    break;
                case R.id.ok_button:
                    ActivityUtils.getInstance().moveToMenuScreen(PlanSuccess.this);
                    break;
            }
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan_success);

        // The order matters: initViews needs customerCode for the barcode, and getValuesFromIntent
        // sets text on views that initViews finds.
        getCustomerPreference();
        initViews();
        getValuesFromIntent();
    }

    private void getCustomerPreference() {
        customerID = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_ID_KEY);
        customerCode = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_CODE_KEY);
        customerLastName = DRBPreference.getInstance(this).getValue(PreferenceKeys.CUSTOMER_LAST_NAME);
    }

    public void getValuesFromIntent() {
        if (getIntent() != null) {
            // Every matched mode below shows this plan's title and description.
            planModel=getIntent().getExtras().getParcelable(IntentKeys.PLAN_DETAIL.getKey());

            if(getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey())!=null)
            {
                // The two club modes hide the next billing date row and its border.
                if(getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()).equals(IntentKeys.CLUB_PLAN_ZERO.getKey()))
                {
                    comingFor=IntentKeys.CLUB_PLAN_ZERO.getKey();
                    next_billing_date.setVisibility(View.GONE);
                    borderForNextBillingDate.setVisibility(View.GONE);
                    text_view_plan_name.setText(planModel.getTitle());
                    text_view_description.setText(planModel.getDescription());

                }else if(getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()).equals(IntentKeys.CLUB_PLAN.getKey()))
                {
                    comingFor=IntentKeys.CLUB_PLAN.getKey();
                    next_billing_date.setVisibility(View.GONE);
                    borderForNextBillingDate.setVisibility(View.GONE);
                    text_view_plan_name.setText(planModel.getTitle());
                    text_view_description.setText(planModel.getDescription());

                }else if(getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()).equals(IntentKeys.PASS_PLAN.getKey()))
                {
                    comingFor=IntentKeys.PASS_PLAN.getKey();
                    // The three pass modes keep the date row visible and fill it from the
                    // PLAN_EXPIRY extra, formatted by HelperMethods.getDateFromUtc.
                    nextBillingDate.setText(HelperMethods.getDateFromUtc(getIntent().getStringExtra(IntentKeys.PLAN_EXPIRY.getKey())));
                    text_view_plan_name.setText(planModel.getTitle());
                    text_view_description.setText(planModel.getDescription());

                }else if(getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()).equals(IntentKeys.CHANGE_MY_PASS_PLAN.getKey()))
                {
                    comingFor=IntentKeys.CHANGE_MY_PASS_PLAN.getKey();
                    nextBillingDate.setText(HelperMethods.getDateFromUtc(getIntent().getStringExtra(IntentKeys.PLAN_EXPIRY.getKey())));
                    text_view_plan_name.setText(planModel.getTitle());
                    text_view_description.setText(planModel.getDescription());

                }else if(getIntent().getStringExtra(IntentKeys.COMING_FOR.getKey()).equals(IntentKeys.SWITCH_PLAN.getKey()))
                {
                    comingFor=IntentKeys.SWITCH_PLAN.getKey();
                    nextBillingDate.setText(HelperMethods.getDateFromUtc(getIntent().getStringExtra(IntentKeys.PLAN_EXPIRY.getKey())));
                    text_view_plan_name.setText(planModel.getTitle());
                    text_view_description.setText(planModel.getDescription());
                }
            }

            // When no mode matched, comingFor is still "", so the card detail is read as well.
            if(!comingFor.equals(IntentKeys.CLUB_PLAN_ZERO.getKey()))
            {
                cardDetail= (HashMap<String, String>) getIntent().getSerializableExtra(IntentKeys.CARD_DETAIL.getKey());
            }
        }
    }

    private void initViews() {
        toolBar = (Toolbar) findViewById(R.id.common_tool_bar);

        // The home, back and title views are looked up inside the toolbar, not in the whole
        // layout.
        moveToHome = (ImageView) toolBar.findViewById(R.id.image_view_home);
        moveToHome.setOnClickListener(listenersForTheScreen);

        moveBack = (ImageView) toolBar.findViewById(R.id.image_view_back);
        moveBack.setOnClickListener(listenersForTheScreen);
        // The back icon is hidden, so this screen offers no way back from the toolbar.
        moveBack.setVisibility(View.GONE);

        headerTitle = (TextView) toolBar.findViewById(R.id.header_title);
        headerTitle.setText(getResources().getString(R.string.tool_bar_header_plan_success));

        barCodeLayout = (RelativeLayout) findViewById(R.id.bar_code_layout);

        // The barcode area takes 30% of the screen height in integer math. For a height of 1920
        // this gives 1920 * 30 / 100 = 576. Multiplying first matters, because 30 / 100 alone is
        // 0.
        RelativeLayout.LayoutParams barCodeLayoutParams = new RelativeLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ((HelperMethods.calculateHeightOfScreen(PlanSuccess.this) * 30) / 100));
        barCodeLayout.setLayoutParams(barCodeLayoutParams);

        barcodeImage = (ImageView) findViewById(R.id.barcode_image);

        barCodeNumber = (TextView) findViewById(R.id.bar_code_number);
        // The text shows the raw customerCode, while the image is generated from the form returned
        // by changeToShowingBarCode.
        barCodeNumber.setText(customerCode);

        CodeGenerator codeGenerator = new CodeGenerator();
        codeGenerator.generateBarFor(HelperMethods.changeToShowingBarCode(customerCode));
        // The listener is registered before execute() so that onResult can receive the generated
        // bitmap.
        codeGenerator.setResultListener(this);
        codeGenerator.execute();

        borderForNextBillingDate = (TextView) findViewById(R.id.border);
        next_billing_date = (LinearLayout) findViewById(R.id.next_billing_date);
        nextBillingDate = (TextView) findViewById(R.id.text_view_next_billing_date);

        okButton = (TextView) findViewById(R.id.ok_button);
        okButton.setOnClickListener(listenersForTheScreen);

        text_view_plan_name = (TextView) findViewById(R.id.text_view_plan_name);
        text_view_description = (TextView) findViewById(R.id.text_view_description);

        barCodeInstructionsLayout = (RelativeLayout) findViewById(R.id.bar_code_instructions_layout);
        instructionsText = (TextView) findViewById(R.id.instructions_text);
        // Only the exact value "CREATION_TYPE_PERMANENT" gets the permanent text. Any other stored
        // value gets the temporary text, and that branch also makes the view visible explicitly.
        String customerType = DRBPreference.getInstance(getBaseContext()).getValue(PreferenceKeys.CUSTOMER_CREATION_TYPE);
        if (customerType.equals("CREATION_TYPE_PERMANENT")) {

            instructionsText.setText(getResources().getString(R.string.bar_code_instructions_text_plan_for_permanent));

        } else {
            instructionsText.setVisibility(View.VISIBLE);
            instructionsText.setText(getResources().getString(R.string.bar_code_instructions_text_plan_for_temporary));
        }
    }

    @Override
    public void onResult(Bitmap result) {
        // Receives the bitmap generated by CodeGenerator and puts it in the barcode image.
        barcodeImage.setImageBitmap(result);
    }


    @Override
    public void onBackPressed() {

    }

    //Show Bar code info of digital card
    private void showBarCodeInfo() {
        // The dialog cannot be dismissed by the back key or an outside touch; only the close icon
        // dismisses it.
        final Dialog alert = new Dialog(PlanSuccess.this);
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Reuses the sign-up terms layout, replacing its header and body with the instructions and
        // barcode detail strings.
        alert.setContentView(R.layout.dialog_terms_signup);

        TextView termsHeader = (TextView) alert.findViewById(R.id.terms_header);
        termsHeader.setText(getResources().getString(R.string.instructions));

        TextView termsText = (TextView) alert.findViewById(R.id.terms_text);
        termsText.setText(getResources().getString(R.string.bar_code_detail));

        ImageView close = (ImageView) alert.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });

        alert.show();
    }
}
