/*
 * Signals a failed DMS call, with a message and, through the second constructor, the exception
 * that caused it.
 */
package com.drarotro.easycapture.core.services.dms;

import com.drarotro.easycapture.core.model.exceptions.OBException;

/** A call to the DMS failed. */
public class OBDMSException extends OBException {

    public OBDMSException(String pMessage) {
        super(pMessage);
    }

    public OBDMSException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }
}
