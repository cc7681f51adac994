/*
 * OBException subtype for problems with the host context.
 */
package com.drarotro.easycapture.core.model.exceptions;

public class OBContextException extends OBException {

    public OBContextException(String pMessage) {
        super(pMessage);
    }

    public OBContextException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }
}
