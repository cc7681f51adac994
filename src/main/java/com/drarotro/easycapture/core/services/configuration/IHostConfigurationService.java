package com.drarotro.easycapture.core.services.configuration;

import com.drarotro.easycapture.context.configuration.HostConfiguration;
import com.drarotro.easycapture.core.model.users.OBUser;

public interface IHostConfigurationService {

    HostConfiguration getHostConfiguration();

    /** Stores the configuration as the host's single one, applies it to the running host and logs the change. */
    void save(HostConfiguration pConfiguration, OBUser pUser);
}
