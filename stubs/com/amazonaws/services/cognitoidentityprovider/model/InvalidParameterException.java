// Stand-in for the AWS Cognito user pool service error InvalidParameterException, as the user pool stand-in
// (CognitoUser) reports it. Not the real library.
package com.amazonaws.services.cognitoidentityprovider.model;

public class InvalidParameterException extends RuntimeException {

    public InvalidParameterException(String message) {
        super(message);
    }
}
