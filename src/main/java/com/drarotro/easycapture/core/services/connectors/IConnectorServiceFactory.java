/*
 * Creates an IConnectorService for the given HostContext.
 */
package com.drarotro.easycapture.core.services.connectors;

import com.drarotro.easycapture.context.HostContext;

public interface IConnectorServiceFactory {
    IConnectorService create(HostContext pHostContext);
}
