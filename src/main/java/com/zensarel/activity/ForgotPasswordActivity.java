/*
 * Runs a two-step password reset against the Cognito user pool that AppHelper provides. In step 1
 * the typed email is checked, its domain part is lowercased, and forgotPasswordInBackground is
 * started. The handler's getResetCode callback stores the continuation it is given and switches
 * the screen to step 2. In step 2 the code and matching passwords are checked and passed to that
 * stored continuation, and the outcome arrives in onSuccess or onFailure. The step field is shared
 * by the click listener, the back handling and validation, and it decides which branch each one
 * runs. A progress bar is shown before each network call, and each of the three handler callbacks
 * hides it.
 */
package com.zensarel.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.ForgotPasswordHandler;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotFoundException;
import com.zensarel.R;
import com.zensarel.cognito.AppHelper;
import com.zensarel.utility.CheckInternet;
import com.zensarel.utility.CustomProgressBar;
import com.zensarel.utility.DialogConstant;
import com.zensarel.utility.HelperMethods;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ForgotPasswordActivity extends AppCompatActivity  {

    /**
     * Null until getResetCode supplies it. The step-2 branch of validateField uses it to submit
     * the verification code and the new password.
     */
    private ForgotPasswordContinuation forgotPasswordContinuation=null;
    private ScrollView layoutStep2;
    private LinearLayout layoutStep1;
    private EditText email_edit_text,code,newPassword,confirmPassword;
    private ImageView imageViewBack;
    private String strEmail,strCode,strNewPassword,strConfirmPassword;
    private TextView circle_1,circle_2,button_next,button_change_password;
    /**
     * 1 means email entry and 2 means code and new-password entry. onBack and validateField both
     * read it to choose their branch.
     */
    private int step=1;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply its custom fonts to the
        // views this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        // AppHelper is initialised before any click can reach validateField, which calls
        // AppHelper.getPool().
        AppHelper.init(getApplicationContext());
        initView();
    }

    //To initialize the view
    private void initView() {
        imageViewBack=(ImageView) findViewById(R.id.image_view_back);
        imageViewBack.setOnClickListener(listener);

        layoutStep1=(LinearLayout)findViewById(R.id.layoutStep1);
        layoutStep2=(ScrollView)findViewById(R.id.layoutStep2);

        circle_1=(TextView)findViewById(R.id.circle_1);
        circle_2=(TextView)findViewById(R.id.circle_2);

        email_edit_text=findViewById(R.id.email_edit_text);
        code=findViewById(R.id.code);

        button_next=(TextView)findViewById(R.id.button_next);
        button_next.setOnClickListener(listener);
        button_change_password=(TextView)findViewById(R.id.button_change_password);
        button_change_password.setOnClickListener(listener);

        newPassword=findViewById(R.id.new_password);
        confirmPassword=findViewById(R.id.conform_password);
        // The screen always opens on the email step.
        step1Visible();
    }

    // Click Listener
    View.OnClickListener listener=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.button_next:
                    // The step is set from the button that was tapped, not from the visible
                    // layout, so validateField runs the branch that matches that button.
                    step=1;
                    validateField();
                    break;
                case R.id.button_change_password:
                    step=2;
                    validateField();
                    break;
                case R.id.image_view_back:
                    onBack();
                    break;
            }
        }
    };

    /**
     * From step 1 this closes the activity. From step 2 it clears the code and both password
     * fields and returns to email entry. The typed email and the stored continuation are kept.
     */
    private void onBack(){
        if (step==1){
            finish();
        }else if (step==2){
            code.setText("");
            confirmPassword.setText("");
            newPassword.setText("");
            step=1;
            step1Visible();
        }
    }

    // Step 1 views
    private void step1Visible(){
        // The filled circle marks the active step and the bordered circle marks the inactive one;
        // step2Visible swaps them.
        circle_1.setBackgroundResource(R.drawable.primary_color_fill_rounded);
        circle_2.setBackgroundResource(R.drawable.primary_color_bordor_rounded);

        circle_1.setTextColor(getResources().getColor(R.color.white));
        circle_2.setTextColor(getResources().getColor(R.color.colorPrimary));

        layoutStep1.setVisibility(View.VISIBLE);
        layoutStep2.setVisibility(View.GONE);
    }

    // Hardware back button click
    @Override
    public void onBackPressed() {
        // The hardware back button follows the same step-aware path as the on-screen back arrow.
        onBack();
    }

    // Step 2 views
    private void step2Visible(){
        circle_1.setBackgroundResource(R.drawable.primary_color_bordor_rounded);
        circle_2.setBackgroundResource(R.drawable.primary_color_fill_rounded);

        circle_1.setTextColor(getResources().getColor(R.color.colorPrimary));
        circle_2.setTextColor(getResources().getColor(R.color.white));

        layoutStep1.setVisibility(View.GONE);
        layoutStep2.setVisibility(View.VISIBLE);
    }

    // To validate the fields of the current step
    private void validateField(){
        switch (step) {
            case 1:
                // The checks run in order: empty, then checkEmailManually returning true, then
                // isEmailValid returning false. The first check that fails shows its message, and
                // no request is sent.
                strEmail=email_edit_text.getText().toString();
                if (strEmail.equals("")){
                    DialogConstant.showValidationMessage(this,getResources().getString(R.string.val_email), false);
                } else if (HelperMethods.checkEmailManually(strEmail)){
                    DialogConstant.showValidationMessage(this,getResources().getString(R.string.val_email_not_valid), false);
                } else if (!HelperMethods.isEmailValid(strEmail)){
                    DialogConstant.showValidationMessage(this,getResources().getString(R.string.val_email_not_valid), false);
                } else {
                    strEmail=strEmail.split("@")[0] + "@" + strEmail.split("@")[1].toLowerCase();
                    if (CheckInternet.isInternetOn(ForgotPasswordActivity.this)) {
                        CustomProgressBar.showProgressBar(this, false);
                        // The result arrives asynchronously in forgotPasswordHandler, and the
                        // progress bar stays up until one of its callbacks hides it.
                        AppHelper.getPool().getUser(strEmail).forgotPasswordInBackground(forgotPasswordHandler);
                    } else
                        DialogConstant.showInternetNotWorking(this);
                }
                break;
            case 2:
                // The fields are checked in this order: empty code, empty new password, empty
                // confirmation, then a mismatch between the two passwords. Only the first failure
                // is reported.
                strCode=code.getText().toString();
                strNewPassword=newPassword.getText().toString();
                strConfirmPassword=confirmPassword.getText().toString();

                if (strCode.equals("")){
                    DialogConstant.showValidationMessage(this,getResources().getString(R.string.val_code), false);
                } else if (strNewPassword.equals("")){
                    DialogConstant.showValidationMessage(this,getResources().getString(R.string.val_password), false);
                } else if (strConfirmPassword.equals("")){
                    DialogConstant.showValidationMessage(this,getResources().getString(R.string.val_confirm_password), false);
                } else if (!strConfirmPassword.equals(strNewPassword)){
                    DialogConstant.showValidationMessage(this,getResources().getString(R.string.val_match_confirm_password), false);
                } else if (strNewPassword!=null && strCode!=null) {
                    if (CheckInternet.isInternetOn(ForgotPasswordActivity.this)) {
                        CustomProgressBar.showProgressBar(this, false);
                        // Both the password and the code must be set on the continuation before
                        // continueTask sends them. Success or failure then comes back through the
                        // same handler used in step 1.
                        forgotPasswordContinuation.setPassword(strNewPassword);
                        forgotPasswordContinuation.setVerificationCode(strCode);
                        forgotPasswordContinuation.continueTask();
                    } else
                        DialogConstant.showInternetNotWorking(this);
                }
                break;
        }
    }

    /**
     * Serves both steps. getResetCode answers the step-1 request, and onSuccess or onFailure can
     * follow either step.
     */
    ForgotPasswordHandler forgotPasswordHandler = new ForgotPasswordHandler() {
        @Override
        public void onSuccess() {
            CustomProgressBar.hideProgressBar();
            // Reached once the continuation has accepted the code and the new password.
            DialogConstant.showValidationMessage(ForgotPasswordActivity.this,getResources().getString(R.string.password_changed_success), true);
        }

        @Override
        public void getResetCode(ForgotPasswordContinuation forgotPasswordContinuation1) {
            CustomProgressBar.hideProgressBar();
            // Storing the continuation here is what allows the step-2 submit to work later.
            forgotPasswordContinuation=forgotPasswordContinuation1;
            step=2;
            step2Visible();
        }

        @Override
        public void onFailure(Exception exception) {
            CustomProgressBar.hideProgressBar();
            // A missing user gets a fixed message about the email address; any other exception is
            // shown as AppHelper.formatException renders it.
            if (exception instanceof UserNotFoundException)
                DialogConstant.showMessageFromServer(ForgotPasswordActivity.this,getResources().getString(R.string.email_not_associated));
            else
                DialogConstant.showMessageFromServer(ForgotPasswordActivity.this,AppHelper.formatException(exception));
        }
    };

}
