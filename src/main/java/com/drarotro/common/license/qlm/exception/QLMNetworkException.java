/*
 * Checked error for a licence request that got no answer.
 */
package com.drarotro.common.license.qlm.exception;

public class QLMNetworkException extends Exception {

    public QLMNetworkException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }
}
