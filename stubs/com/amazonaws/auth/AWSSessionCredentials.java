// Stand-in for the AWS SDK's AWSSessionCredentials: temporary keys handed out by
// CognitoCachingCredentialsProvider. Not the real library.
package com.amazonaws.auth;

public interface AWSSessionCredentials {

    String getAWSAccessKeyId();

    String getAWSSecretKey();

    String getSessionToken();
}
