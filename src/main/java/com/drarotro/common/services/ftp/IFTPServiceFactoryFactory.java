/*
 * Makes a host's factory of FTP connections from its context.
 */
package com.drarotro.common.services.ftp;

import com.drarotro.easycapture.context.HostContext;

public interface IFTPServiceFactoryFactory {
    IFTPServiceFactory create(HostContext pHostContext);
}
