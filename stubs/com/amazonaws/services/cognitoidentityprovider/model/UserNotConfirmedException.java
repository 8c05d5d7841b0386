// Stand-in for the AWS Cognito user pool service error UserNotConfirmedException, as the user pool stand-in
// (CognitoUser) reports it. Not the real library.
package com.amazonaws.services.cognitoidentityprovider.model;

public class UserNotConfirmedException extends RuntimeException {

    public UserNotConfirmedException(String message) {
        super(message);
    }
}
