// Stand-in for the Cognito user pool SDK's NewPasswordContinuation (the NEW_PASSWORD_REQUIRED
// challenge). The stand-in pool sets no challenges; it exists for the app's handlers. Not the real library.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

import java.util.List;
import java.util.Map;

public interface NewPasswordContinuation extends ChallengeContinuation {

    Map<String, String> getCurrentUserAttributes();

    List<String> getRequiredAttributes();
}
