// Stand-in for the Cognito user pool SDK's CognitoNotAuthorizedException: the user holds no session
// on this device. Not the real library.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.exceptions;

public class CognitoNotAuthorizedException extends RuntimeException {

    public CognitoNotAuthorizedException(String message) {
        super(message);
    }
}
