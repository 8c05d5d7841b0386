// Stand-in for the Cognito user pool SDK's ForgotPasswordContinuation: handed to
// ForgotPasswordHandler.getResetCode; continueTask sets the new password if the code matches (see
// CognitoUser). Not the real library.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

public abstract class ForgotPasswordContinuation {

    private String password;
    private String verificationCode;

    public void setPassword(String password) {
        this.password = password;
    }

    public void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
    }

    protected String getPassword() {
        return password;
    }

    protected String getVerificationCode() {
        return verificationCode;
    }

    public abstract void continueTask();
}
