package com.mobile.biosign.error;

import java.io.Serializable;

/**
 * A marker with no message. DraftSendResponse sets it for codes 403 to 408 and 1005 to 1007.
 */
public class DraftSendException extends Exception implements Serializable {
    public DraftSendException() {}
}
