/*
 * Checks that formatException passes a Cognito exception's message through unchanged but falls
 * back to "Internal Error" when there is no usable message. It also checks that getErrorCode
 * yields the exception type's name.
 */
package com.zensarel.cognito;

import static org.junit.Assert.assertEquals;

import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotFoundException;

import org.junit.Test;

/**
 * The messages and error codes the sign-in screens show for Cognito failures.
 */
public class AppHelperTest {

    @Test
    public void messagesAndErrorCodesOfCognitoFailures() {
        assertEquals("Incorrect username or password.",
                AppHelper.formatException(new NotAuthorizedException("Incorrect username or password.")));
        // new RuntimeException() carries a null message and Exception("") an empty one, and both
        // must give the same fallback text.
        assertEquals("Internal Error", AppHelper.formatException(new RuntimeException()));
        assertEquals("Internal Error", AppHelper.formatException(new Exception("")));

        assertEquals("UserNotFoundException", AppHelper.getErrorCode(new UserNotFoundException("User does not exist.")));
        assertEquals("NotAuthorizedException", AppHelper.getErrorCode(new NotAuthorizedException("x")));
    }
}
