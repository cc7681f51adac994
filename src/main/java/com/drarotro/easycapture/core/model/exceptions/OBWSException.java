/*
 * OBException subtype for web service failures.
 */
package com.drarotro.easycapture.core.model.exceptions;

public class OBWSException extends OBException {

    public OBWSException(String pMessage) {
        super(pMessage);
    }

    public OBWSException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }
}
