/*
 * Checked exception with no message; ErrorState counts it as both a connection and an
 * authentication error.
 */
package com.mobile.biosign.error;

import java.io.Serializable;

public class CommunicationException extends Exception implements Serializable {
    public CommunicationException() {}
}
