/*
 * Checked exception whose getMessage returns its own stored field rather than Throwable's detail
 * message.
 */
package com.mobile.biosign.error;

public class MessageException extends Exception {
    String message = "";

    public MessageException(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
