/*
 * OBException subtype for an operation that is already being processed.
 */
package com.drarotro.easycapture.core.model.exceptions;

public class OBAlreadyProcessingException extends OBException {

    public OBAlreadyProcessingException(String pMessage) {
        super(pMessage);
    }

    public OBAlreadyProcessingException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }
}
