/*
 * Checked exception with no message; ErrorState.hasDocumentsError reports it together with
 * GetDocumentsException.
 */
package com.mobile.biosign.error;

import java.io.Serializable;

public class DocumentListException extends Exception implements Serializable {
    public DocumentListException() {}
}
