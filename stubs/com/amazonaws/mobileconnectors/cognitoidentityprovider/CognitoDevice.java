// Stand-in for the Cognito user pool SDK's CognitoDevice: the device a sign-in was made on. The app
// only passes it along. Not the real library.
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

/**
 * The body is empty here; the SDK's CognitoDevice holds a device key and attributes.
 */
public class CognitoDevice {
}
