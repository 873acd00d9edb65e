/*
 * Checked exception with no message; ErrorState.hasNetworkError counts it as a network error.
 */
package com.mobile.biosign.error;

import java.io.Serializable;

public class SessionExpiredException extends Exception implements Serializable {
    public SessionExpiredException() {}
}
