/*
 * Creates an IHostConfigurationService for the given HostContext's configuration.
 */
package com.drarotro.easycapture.core.services.configuration;

import com.drarotro.easycapture.context.HostContext;

public interface IHostConfigurationServiceFactory {
    IHostConfigurationService create(HostContext pHostContext);
}
