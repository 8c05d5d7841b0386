/*
 * Maps each kind of network failure to a string resource id, so the dialog text lives in resources
 * and the enum carries only the id.
 */
package com.zensarel.utility;

import com.zensarel.R;

/**
 * Kinds of network failure, each with the message DialogConstant.showErrorMessageHTTP shows.
 */
public enum HTTPKeys {

    // The call never got an answer (no connection to the server, timeout)
    RETROFIT_FAILURE(R.string.msg_retrofit_failure);

    private int messageId;

    HTTPKeys(int messageId) {
        this.messageId = messageId;
    }

    public int getMessageId() {
        return this.messageId;
    }
}
