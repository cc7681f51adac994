/*
 * Builds an IDMSService that works against the given host's context.
 */
package com.drarotro.easycapture.core.services.dms;

import com.drarotro.easycapture.context.HostContext;

public interface IDMSServiceFactory {
    IDMSService create(HostContext pHostContext);
}
