/*
 * Unchecked exception that wraps a failed database operation, keeping a message and the underlying
 * cause.
 */
package com.drarotro.easycapture.core.dao.bean;

/** A database operation failed. */
public class DaoDatabaseException extends RuntimeException {
    public DaoDatabaseException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }
}
