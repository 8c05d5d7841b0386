// Stand-in for the AWS Cognito user pool SDK's CognitoUserPool: a user pool kept in SharedPreferences
// on the device, the file "aws_standin_service" standing for the service (users, codes, issued id
// tokens) and "aws_standin_device" for what the device keeps (sessions). Codes it "sends" are written
// to the log (tag CognitoStandIn). See CognitoUser. Not the real library.
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import android.content.Context;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler;

import java.util.Map;

public class CognitoUserPool {

    static final String SERVICE_PREFS = "aws_standin_service";
    static final String DEVICE_PREFS = "aws_standin_device";

    final Context context;
    final String userPoolId;
    final String clientId;

    public CognitoUserPool(Context context, String userPoolId, String clientId) {
        this.context = context.getApplicationContext();
        this.userPoolId = userPoolId;
        this.clientId = clientId;
    }

    public CognitoUser getUser(String userId) {
        return new CognitoUser(this, userId);
    }

    // validationData is not checked by the stand-in
    public void signUpInBackground(String userId, String password, CognitoUserAttributes userAttributes,
                                   Map<String, String> validationData, SignUpHandler handler) {
        getUser(userId).signUp(password, userAttributes, handler);
    }
}
