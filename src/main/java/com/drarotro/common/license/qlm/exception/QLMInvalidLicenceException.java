/*
 * Checked error raised when the licence server answers but does not grant.
 */
package com.drarotro.common.license.qlm.exception;

public class QLMInvalidLicenceException extends Exception {

    public QLMInvalidLicenceException(String pMessage) {
        super(pMessage);
    }
}
