/*
 * Creates the application information service for the given host context.
 */
package com.drarotro.easycapture.core.services.general;

import com.drarotro.easycapture.context.HostContext;

public interface IAppInformationServiceFactory {
    IAppInformationService create(HostContext pHostContext);
}
