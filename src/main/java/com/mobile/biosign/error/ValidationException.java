/*
 * Checked exception with no message; hasAnyError is the only ErrorState check that reads it.
 */
package com.mobile.biosign.error;

import java.io.Serializable;

public class ValidationException extends Exception implements Serializable {
    public ValidationException() {}
}
