/*
 * Lets a signed-in user change their Cognito user pool password. onCreate initialises AppHelper
 * before anything reads the pool, then wires the back and change buttons. The change button runs
 * validateField, which checks the three fields in order and shows the first failing message. When
 * all fields pass and the device is online, it looks up the user by the stored username and calls
 * changePasswordInBackground. The handler closes the screen after a confirmation dialog on
 * success, or picks an error message from the exception type.
 */
package com.zensarel.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler;
import com.amazonaws.services.cognitoidentityprovider.model.InvalidParameterException;
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException;
import com.zensarel.R;
import com.zensarel.cognito.AppHelper;
import com.zensarel.data.preference.DRBPreference;
import com.zensarel.data.preference.PreferenceKeys;
import com.zensarel.utility.CheckInternet;
import com.zensarel.utility.CustomProgressBar;
import com.zensarel.utility.DialogConstant;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ChangePasswordActivity extends AppCompatActivity {
    private EditText oldPassword, newPassword, confirmPassword;
    private ImageView imageViewBack;
    private TextView button_change_password;
    /**
     * These are captured from the fields each time the change button is pressed.
     */
    private String strOldPassword, strNewPassword, strConfirmPassword;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        // AppHelper must be initialised here because validateField later calls AppHelper.getPool.
        AppHelper.init(getApplicationContext());
        initView();
    }

    private void initView() {
        imageViewBack = (ImageView) findViewById(R.id.image_view_back);
        imageViewBack.setOnClickListener(listener);
        button_change_password = (TextView) findViewById(R.id.button_change_password);
        button_change_password.setOnClickListener(listener);
        oldPassword = (EditText) findViewById(R.id.oldPassword);
        newPassword = (EditText) findViewById(R.id.new_password);
        confirmPassword = (EditText) findViewById(R.id.conform_password);
    }

    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.image_view_back:
                    onBack();
                    break;
                case R.id.button_change_password:
                    validateField();
                    break;
            }
        }
    };

    private void onBack() {
        finish();
    }

    /**
     * The system back key goes through the same onBack as the toolbar arrow, so both only finish
     * the activity.
     */
    @Override
    public void onBackPressed() {
        onBack();
    }

    private void validateField() {
        strOldPassword = this.oldPassword.getText().toString();
        strNewPassword = newPassword.getText().toString();
        strConfirmPassword = confirmPassword.getText().toString();

        // Only exactly empty fields are rejected, so spaces count as content. With old "a", new
        // "x1" and confirm "x2", the first three checks pass and the mismatch message appears.
        if (strOldPassword.equals("")) {
            DialogConstant.showValidationMessage(this, this.getResources().getString(R.string.val_old_password), false);
        } else if (strNewPassword.equals("")) {
            DialogConstant.showValidationMessage(this, this.getResources().getString(R.string.val_password), false);
        } else if (strConfirmPassword.equals("")) {
            DialogConstant.showValidationMessage(this, this.getResources().getString(R.string.val_confirm_password), false);
        } else if (!strConfirmPassword.equals(strNewPassword)) {
            DialogConstant.showValidationMessage(this, this.getResources().getString(R.string.val_match_confirm_password), false);
        } else {
            if (CheckInternet.isInternetOn(this)) {
                // The stored username identifies which user pool user's password is changed.
                String userId = DRBPreference.getInstance(ChangePasswordActivity.this).getValue(PreferenceKeys.USERNAME);

                // Both handler callbacks hide this progress bar before showing any dialog.
                CustomProgressBar.showProgressBar(ChangePasswordActivity.this, false);

                CognitoUserPool userPool = AppHelper.getPool();
                CognitoUser user = userPool.getUser(userId);
                GenericHandler handler = new GenericHandler() {

                    @Override
                    public void onSuccess() {
                        CustomProgressBar.hideProgressBar();
                        DialogConstant.showDialogForConfirmation(ChangePasswordActivity.this, getResources().getString(R.string.change_password_complete), new DialogConstant.OnConfirmedListener() {
                            @Override
                            public void onConfirmed() {
                                finish();
                            }
                        });
                    }

                    @Override
                    public void onFailure(Exception exception) {
                        CustomProgressBar.hideProgressBar();
                        int msg_id;
                        // NotAuthorizedException maps to the wrong-password message,
                        // InvalidParameterException to the format message, and every other
                        // exception to the generic failure message.
                        if (exception instanceof NotAuthorizedException) {
                            msg_id = R.string.change_password_incorrect_password;
                        } else if (exception instanceof InvalidParameterException) {
                            msg_id = R.string.change_password_format_error;
                        } else {
                            msg_id = R.string.change_password_not_complete;
                        }
                        DialogConstant.showMessageFromServer(ChangePasswordActivity.this, getResources().getString(msg_id));
                    }
                };

                // The old password is sent along with the new one, and the request runs in the
                // background with the result reported to the handler.
                user.changePasswordInBackground(strOldPassword, strNewPassword, handler);
            } else {
                DialogConstant.showInternetNotWorking(this);
            }
        }
    }
}
