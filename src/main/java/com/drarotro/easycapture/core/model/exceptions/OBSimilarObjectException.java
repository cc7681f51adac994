/*
 * OBException subtype for a conflict with a similar existing object.
 */
package com.drarotro.easycapture.core.model.exceptions;

public class OBSimilarObjectException extends OBException {

    public OBSimilarObjectException(String pMessage) {
        super(pMessage);
    }

    public OBSimilarObjectException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }
}
