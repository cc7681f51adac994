/*
 * OBException subtype raised for index errors.
 */
package com.drarotro.easycapture.core.model.exceptions;

public class OBIndexException extends OBException {

    public OBIndexException(String pMessage) {
        super(pMessage);
    }

    public OBIndexException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }
}
