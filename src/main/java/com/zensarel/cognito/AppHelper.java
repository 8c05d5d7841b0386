/*
 * Keeps sign-in state in static fields shared by every screen, so a value set by one screen is
 * read by the next without being passed along. The pool exists only after init; until then getPool
 * returns null. The other setters each overwrite one field, and of these only the user id is read
 * back here. The two exception helpers turn any exception into text, for messages and for
 * branching on the error.
 */
package com.zensarel.cognito;

import android.content.Context;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.zensarel.R;

import java.util.List;
import java.util.Map;

/**
 * Holds the Cognito user pool and what the sign-in screens keep about the user: the user id,
 * the session, the device and the user's attributes. init is called at app start
 * (DRBApplication) with the application context.
 */
public class AppHelper {

    /**
     * Null until init runs; calling init again replaces it.
     */
    private static CognitoUserPool userPool;
    private static String user;
    private static CognitoUserSession currSession;
    private static CognitoDevice thisDevice;
    private static CognitoUserDetails userDetails;
    /**
     * The map and list are stored as passed, so later changes by the caller show here.
     */
    private static Map<String, String> firstLogInCurrentAttributes;
    private static List<String> firstLogInRequiredAttributes;

    /**
     * Creates the user pool from the pool id and app client id in the string resources.
     */
    public static void init(Context context) {
        userPool = new CognitoUserPool(context, context.getString(R.string.aws_user_pool_id),
                context.getString(R.string.aws_user_pool_client_id));
    }

    public static CognitoUserPool getPool() {
        return userPool;
    }

    public static void setUser(String newUser) {
        user = newUser;
    }

    /**
     * The user last given to setUser.
     */
    public static String getCurrUser() {
        return user;
    }

    public static void setCurrSession(CognitoUserSession session) {
        currSession = session;
    }

    public static void newDevice(CognitoDevice device) {
        thisDevice = device;
    }

    /**
     * Keeps the attributes a first sign-in with a new password would show, and those it requires.
     */
    public static void setUserAttributeForDisplayFirstLogIn(Map<String, String> currAttributes, List<String> requiredAttributes) {
        firstLogInCurrentAttributes = currAttributes;
        firstLogInRequiredAttributes = requiredAttributes;
    }

    public static void setUserDetails(CognitoUserDetails details) {
        userDetails = details;
    }

    /**
     * A message for the user: the exception's own message, or "Internal Error" when it has none.
     */
    public static String formatException(Exception exception) {
        String message = exception.getMessage();
        // A null message and an empty message both fall back to the fixed text.
        if (message == null || message.length() == 0) {
            return "Internal Error";
        }
        return message;
    }

    /**
     * The Cognito error code, which is the name of the exception's class
     * (e.g. "UserNotFoundException").
     */
    public static String getErrorCode(Exception exception) {
        // An anonymous exception class has an empty simple name, so the result is then empty.
        return exception.getClass().getSimpleName();
    }
}
