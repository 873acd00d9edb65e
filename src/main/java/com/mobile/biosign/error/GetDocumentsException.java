/*
 * Checked exception with no message; ErrorState stores it in its documents slot.
 */
package com.mobile.biosign.error;

import java.io.Serializable;

public class GetDocumentsException extends Exception implements Serializable {
    public GetDocumentsException() {}
}
