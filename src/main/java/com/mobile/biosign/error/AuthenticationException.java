/*
 * Checked exception with an optional message, which ErrorState.getErrorMessage can return.
 */
package com.mobile.biosign.error;

public class AuthenticationException extends Exception {
    public AuthenticationException() {
        super();
    }

    public AuthenticationException(String message) {
        super(message);
    }
}
