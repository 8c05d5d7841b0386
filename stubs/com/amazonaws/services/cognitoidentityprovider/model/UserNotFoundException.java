// Stand-in for the AWS Cognito user pool service error UserNotFoundException, as the user pool stand-in
// (CognitoUser) reports it. Not the real library.
package com.amazonaws.services.cognitoidentityprovider.model;

public class UserNotFoundException extends RuntimeException {

    public UserNotFoundException(String message) {
        super(message);
    }
}
