// Stand-in for the Cognito user pool SDK's GenericHandler (callbacks on the main thread).
// Not the real library.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers;

public interface GenericHandler {

    void onSuccess();

    void onFailure(Exception exception);
}
