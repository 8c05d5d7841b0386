// Stand-in for the Cognito user pool SDK's AuthenticationContinuation: handed to
// AuthenticationHandler.getAuthenticationDetails; continueTask checks the details (see CognitoUser).
// Not the real library.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

public abstract class AuthenticationContinuation {

    private AuthenticationDetails authenticationDetails;

    public void setAuthenticationDetails(AuthenticationDetails authenticationDetails) {
        this.authenticationDetails = authenticationDetails;
    }

    protected AuthenticationDetails getAuthenticationDetails() {
        return authenticationDetails;
    }

    public abstract void continueTask();
}
