// Stand-in for the Cognito user pool SDK's ChallengeContinuation. The stand-in pool sets no sign-in
// challenges, so nothing hands one out; it exists for the app's handlers. Not the real library.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

public interface ChallengeContinuation {

    String getChallengeName();
}
