/*
 * Checked exception with no message; ErrorState stores it in its access slot.
 */
package com.mobile.biosign.error;

import java.io.Serializable;

public class AccessDeniedException extends Exception implements Serializable {
    public AccessDeniedException() {}
}
