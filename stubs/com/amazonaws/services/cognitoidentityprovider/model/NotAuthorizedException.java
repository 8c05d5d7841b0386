// Stand-in for the AWS Cognito user pool service error NotAuthorizedException, as the user pool stand-in
// (CognitoUser) reports it. Not the real library.
package com.amazonaws.services.cognitoidentityprovider.model;

public class NotAuthorizedException extends RuntimeException {

    public NotAuthorizedException(String message) {
        super(message);
    }
}
