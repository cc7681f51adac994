/*
 * Checked error for an FTP option that cannot yield a connection.
 */
package com.drarotro.common.services.ftp;

public class OBFTPException extends Exception {

    public OBFTPException(String pMessage) {
        super(pMessage);
    }
}
