/*
 * Makes one host's known_hosts service from its context.
 */
package com.drarotro.common.services.ftp;

import com.drarotro.easycapture.context.HostContext;

public interface ISFTPServiceFactory {
    ISFTPService create(HostContext pHostContext);
}
