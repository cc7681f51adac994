/*
 * Makes an FTP or SFTP connection for one output option.
 */
package com.drarotro.common.services.ftp;

import com.drarotro.easycapture.core.model.output.ftp.AFTPOption;

public interface IFTPServiceFactory {
    IFTPService create(AFTPOption pOption) throws OBFTPException;
}
