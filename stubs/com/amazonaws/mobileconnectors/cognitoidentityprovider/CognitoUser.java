// Stand-in for the AWS Cognito user pool SDK's CognitoUser: sign-up, confirmation, sign-in,
// forgot/change password, details and sign-out of one user of the stand-in pool (see
// CognitoUserPool). The work is done at once; the handler is called back afterwards on the main
// thread. Sign-in asks for the details through the continuation every time (no cached session is
// reused). Codes are six digits, written to the log and reported as sent to the user's email.
// Not the real library.
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.exceptions.CognitoNotAuthorizedException;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.ForgotPasswordHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GetDetailsHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.VerificationHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.tokens.CognitoIdToken;
import com.amazonaws.services.cognitoidentityprovider.model.InvalidParameterException;
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotConfirmedException;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotFoundException;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;

public class CognitoUser {

    private static final String TAG = "CognitoStandIn";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String WRONG_CODE = "Invalid verification code provided, please try again.";

    private final CognitoUserPool pool;
    private final String userId;
    private final SharedPreferences service;
    private final SharedPreferences device;
    // this user's entries in the service store: password, confirmed, code, resetCode, attr/<name>
    private final String key;

    CognitoUser(CognitoUserPool pool, String userId) {
        this.pool = pool;
        this.userId = userId;
        service = pool.context.getSharedPreferences(CognitoUserPool.SERVICE_PREFS, Context.MODE_PRIVATE);
        device = pool.context.getSharedPreferences(CognitoUserPool.DEVICE_PREFS, Context.MODE_PRIVATE);
        key = "user/" + pool.userPoolId + "/" + userId + "/";
    }

    void signUp(String password, CognitoUserAttributes attributes, final SignUpHandler handler) {
        if (exists()) {
            // A taken user name fails with a plain Exception here, while the SDK reports
            // UsernameExistsException.
            fail(handler::onFailure, new Exception("User already exists"));
            return;
        }
        if (!meetsPasswordRule(password)) {
            fail(handler::onFailure, passwordRuleBroken());
            return;
        }
        SharedPreferences.Editor editor = service.edit()
                .putString(key + "password", password)
                .putBoolean(key + "confirmed", false);
        for (Map.Entry<String, String> attribute : attributes.getAttributes().entrySet()) {
            editor.putString(key + "attr/" + attribute.getKey(), attribute.getValue());
        }
        editor.apply();
        final CognitoUserCodeDeliveryDetails delivery = sendCode("code", "Confirmation");
        post(() -> handler.onSuccess(this, false, delivery));
    }

    /**
     * forcedAliasCreation is ignored in this stub; in the SDK it decides whether confirming may
     * take over an email or phone alias that another user already has.
     */
    public void confirmSignUpInBackground(String confirmationCode, boolean forcedAliasCreation,
                                          final GenericHandler handler) {
        if (!exists()) {
            fail(handler::onFailure, new UserNotFoundException("Username/client id combination not found."));
        } else if (isConfirmed()) {
            fail(handler::onFailure, new NotAuthorizedException("User cannot be confirmed. Current status is CONFIRMED"));
        } else if (!codeMatches("code", confirmationCode)) {
            // A wrong code gives a plain Exception here, unlike the SDK, which reports
            // CodeMismatchException; the same holds in resetPassword.
            fail(handler::onFailure, new Exception(WRONG_CODE));
        } else {
            service.edit().putBoolean(key + "confirmed", true).remove(key + "code").apply();
            post(handler::onSuccess);
        }
    }

    public void resendConfirmationCodeInBackground(final VerificationHandler handler) {
        if (!exists()) {
            fail(handler::onFailure, new UserNotFoundException("Username/client id combination not found."));
        } else if (isConfirmed()) {
            fail(handler::onFailure, new InvalidParameterException("User is already confirmed."));
        } else {
            final CognitoUserCodeDeliveryDetails delivery = sendCode("code", "Confirmation");
            post(() -> handler.onSuccess(delivery));
        }
    }

    /**
     * This always asks the handler for details, unlike the SDK, which first returns a cached
     * session whose tokens are still valid without asking.
     */
    public void getSessionInBackground(final AuthenticationHandler handler) {
        final AuthenticationContinuation continuation = new AuthenticationContinuation() {
            @Override
            public void continueTask() {
                signIn(getAuthenticationDetails(), handler);
            }
        };
        post(() -> handler.getAuthenticationDetails(continuation, userId));
    }

    /**
     * This never asks for an MFA code or another challenge, which the SDK's sign-in may do through
     * the handler.
     */
    private void signIn(AuthenticationDetails details, final AuthenticationHandler handler) {
        CognitoUser user = pool.getUser(details.getUserId());
        String password = user.service.getString(user.key + "password", null);
        if (password == null) {
            fail(handler::onFailure, new UserNotFoundException("User does not exist."));
        } else if (!password.equals(details.getPassword())) {
            fail(handler::onFailure, new NotAuthorizedException("Incorrect username or password."));
        } else if (!user.isConfirmed()) {
            fail(handler::onFailure, new UserNotConfirmedException("User is not confirmed."));
        } else {
            // the service records whose id token this is; the device keeps it as the user's session
            String token = new BigInteger(160, RANDOM).toString(32);
            service.edit().putString("idtoken/" + token, pool.userPoolId + "/" + details.getUserId()).apply();
            device.edit().putString(user.sessionKey(), token).apply();
            // The session holds only an id token; the SDK's session also carries access and
            // refresh tokens.
            final CognitoUserSession session = new CognitoUserSession(new CognitoIdToken(token));
            post(() -> handler.onSuccess(session, new CognitoDevice()));
        }
    }

    public void signOut() {
        device.edit().remove(sessionKey()).apply();
    }

    public void getDetailsInBackground(final GetDetailsHandler handler) {
        if (device.getString(sessionKey(), null) == null) {
            fail(handler::onFailure, new CognitoNotAuthorizedException("User is not authenticated"));
            return;
        }
        final CognitoUserAttributes attributes = new CognitoUserAttributes();
        for (Map.Entry<String, ?> entry : service.getAll().entrySet()) {
            if (entry.getKey().startsWith(key + "attr/")) {
                attributes.addAttribute(entry.getKey().substring((key + "attr/").length()), (String) entry.getValue());
            }
        }
        post(() -> handler.onSuccess(new CognitoUserDetails(attributes)));
    }

    public void forgotPasswordInBackground(final ForgotPasswordHandler handler) {
        if (!exists()) {
            fail(handler::onFailure, new UserNotFoundException("Username/client id combination not found."));
            return;
        }
        sendCode("resetCode", "Password reset");
        final ForgotPasswordContinuation continuation = new ForgotPasswordContinuation() {
            @Override
            public void continueTask() {
                resetPassword(getVerificationCode(), getPassword(), handler);
            }
        };
        post(() -> handler.getResetCode(continuation));
    }

    private void resetPassword(String code, String newPassword, final ForgotPasswordHandler handler) {
        if (!codeMatches("resetCode", code)) {
            fail(handler::onFailure, new Exception(WRONG_CODE));
        } else if (!meetsPasswordRule(newPassword)) {
            fail(handler::onFailure, passwordRuleBroken());
        } else {
            service.edit().putString(key + "password", newPassword).remove(key + "resetCode").apply();
            post(handler::onSuccess);
        }
    }

    public void changePasswordInBackground(String oldUserPassword, String newUserPassword,
                                           final GenericHandler handler) {
        if (!exists()) {
            fail(handler::onFailure, new UserNotFoundException("User does not exist."));
        } else if (device.getString(sessionKey(), null) == null) {
            // the service changes it only for the user signed in on this device
            fail(handler::onFailure, new NotAuthorizedException("User is not authenticated"));
        } else if (!service.getString(key + "password", "").equals(oldUserPassword)) {
            fail(handler::onFailure, new NotAuthorizedException("Incorrect username or password."));
        } else if (!meetsPasswordRule(newUserPassword)) {
            fail(handler::onFailure, passwordRuleBroken());
        } else {
            service.edit().putString(key + "password", newUserPassword).apply();
            post(handler::onSuccess);
        }
    }

    private boolean exists() {
        return service.contains(key + "password");
    }

    private boolean isConfirmed() {
        return service.getBoolean(key + "confirmed", false);
    }

    private String sessionKey() {
        return "session/" + pool.clientId + "/" + userId;
    }

    private boolean codeMatches(String field, String code) {
        return code != null && code.equals(service.getString(key + field, null));
    }

    // the pool's password rule: at least 8 characters
    private static boolean meetsPasswordRule(String password) {
        // Only the length is checked; a real pool applies the password policy it is configured
        // with.
        return password != null && password.length() >= 8;
    }

    private static Exception passwordRuleBroken() {
        return new InvalidParameterException("Password did not conform with policy: Password not long enough");
    }

    // "sends" a new six-digit code to the user's email: keeps it in the service store and logs it
    private CognitoUserCodeDeliveryDetails sendCode(String field, String purpose) {
        String code = String.format(Locale.US, "%06d", RANDOM.nextInt(1000000));
        service.edit().putString(key + field, code).apply();
        String email = service.getString(key + "attr/email", userId);
        Log.i(TAG, purpose + " code for " + userId + " sent to " + email + ": " + code);
        // This always reports email delivery, even when the user has no email attribute, whereas
        // the SDK reports the medium the service used.
        return new CognitoUserCodeDeliveryDetails(email, "EMAIL", "email");
    }

    private interface Failure {
        void onFailure(Exception exception);
    }

    private static void fail(final Failure failure, final Exception exception) {
        post(() -> failure.onFailure(exception));
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
