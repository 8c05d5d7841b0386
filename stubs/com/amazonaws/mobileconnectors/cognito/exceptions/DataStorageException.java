// Stand-in for the Cognito Sync SDK's DataStorageException: a failed synchronize. Not the real library.
package com.amazonaws.mobileconnectors.cognito.exceptions;

/**
 * This extends RuntimeException directly; the SDK's extends AmazonClientException.
 */
public class DataStorageException extends RuntimeException {

    public DataStorageException(String message) {
        super(message);
    }
}
