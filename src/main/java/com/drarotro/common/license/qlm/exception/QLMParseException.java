/*
 * Checked error for a licence server answer that is unreadable or lacks required fields.
 */
package com.drarotro.common.license.qlm.exception;

public class QLMParseException extends Exception {

    public QLMParseException(String pMessage) {
        super(pMessage);
    }

    public QLMParseException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }
}
