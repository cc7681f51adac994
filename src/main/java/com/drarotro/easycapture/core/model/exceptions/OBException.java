/*
 * Checked root of the OB exceptions; catching it covers every subtype.
 */
package com.drarotro.easycapture.core.model.exceptions;

public class OBException extends Exception {

    public OBException(String pMessage) {
        super(pMessage);
    }

    public OBException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }
}
