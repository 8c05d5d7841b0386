// Stand-in for the Cognito user pool SDK's CognitoIdToken. The token is an opaque string that the
// stand-in pool records with its user (see CognitoUser), so the credentials stand-in can tell whose
// it is. Not the real library.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.tokens;

public class CognitoIdToken {

    private final String token;

    public CognitoIdToken(String token) {
        this.token = token;
    }

    public String getJWTToken() {
        return token;
    }
}
