/*
 * Checked exception with an optional message; that message is the last fallback in
 * ErrorState.getErrorMessage.
 */
package com.mobile.biosign.error;

import java.io.Serializable;

public class ServerErrorException extends Exception implements Serializable {
    public ServerErrorException() {
        super();
    }

    public ServerErrorException(String message) {
        super(message);
    }
}
