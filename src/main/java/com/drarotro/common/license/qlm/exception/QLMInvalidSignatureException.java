/*
 * Checked error for a licence whose vendor signature fails to match or cannot be checked at all.
 */
package com.drarotro.common.license.qlm.exception;

public class QLMInvalidSignatureException extends Exception {

    public QLMInvalidSignatureException(String pMessage) {
        super(pMessage);
    }

    public QLMInvalidSignatureException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }
}
