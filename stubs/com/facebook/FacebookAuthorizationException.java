// Stand-in for the Facebook Android SDK's FacebookAuthorizationException: the device's Facebook
// account could not give a token. Not the real library.
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {

    public FacebookAuthorizationException(String message) {
        super(message);
    }
}
