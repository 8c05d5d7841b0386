// Stand-in for the Cognito user pool SDK's MultiFactorAuthenticationContinuation. The stand-in pool
// asks for no MFA code; the type exists for the app's handlers. Not the real library.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

public interface MultiFactorAuthenticationContinuation {
}
