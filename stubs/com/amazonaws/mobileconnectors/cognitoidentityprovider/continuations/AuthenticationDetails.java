// Stand-in for the Cognito user pool SDK's AuthenticationDetails: the user id and password given to
// sign-in. Not the real library.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

import java.util.Map;

public class AuthenticationDetails {

    private final String userId;
    private final String password;

    /**
     * validationData is dropped here; the Cognito SDK's class keeps it and sends it with the
     * sign-in.
     */
    public AuthenticationDetails(String userId, String password, Map<String, String> validationData) {
        this.userId = userId;
        this.password = password;
    }

    public String getUserId() {
        return userId;
    }

    public String getPassword() {
        return password;
    }
}
