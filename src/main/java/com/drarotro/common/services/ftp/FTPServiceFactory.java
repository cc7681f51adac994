/*
 * Chooses the connection type for an output option after rejecting options with no host. SFTP
 * options get a JSch client with the host's known_hosts file, which comes from an SFTP service
 * built once in the constructor.
 */
package com.drarotro.common.services.ftp;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.model.output.ftp.AFTPOption;
import com.drarotro.easycapture.core.model.output.ftp.FTPOption;
import com.drarotro.easycapture.core.model.output.ftp.SFTPOption;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

/** Builds the FTP (commons-net) or SFTP (JSch, host's known_hosts) connexion for an option. */
public class FTPServiceFactory implements IFTPServiceFactory {

    private final ISFTPService sftpService;

    @Inject
    public FTPServiceFactory(@Assisted HostContext pHostContext, ISFTPServiceFactory pSFTPServiceFactory) {
        // Built once per factory, from the host context given to the factory's own create method.
        sftpService = pSFTPServiceFactory.create(pHostContext);
    }

    @Override
    public IFTPService create(AFTPOption pOption) throws OBFTPException {
        if (pOption == null || pOption.getHost() == null || pOption.getHost().isBlank()) {
            throw new OBFTPException("FTP option without host");
        }
        if (pOption instanceof SFTPOption) {
            return new SFTPClientService(pOption, sftpService.getKnowHostFile());
        }
        // Any subtype other than SFTPOption is cast to FTPOption, so a third subtype would throw
        // ClassCastException here.
        return new FTPService((FTPOption) pOption);
    }
}
