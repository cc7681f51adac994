/*
 * Reads and saves the single general accounting configuration, and builds a fresh default one.
 */
package com.drarotro.easycapture.core.services.accounting;

import com.drarotro.easycapture.core.accounting.configuration.GeneralAccountingConfiguration;

public interface IAccountingConfigurationService {

    GeneralAccountingConfiguration getConfig();

    void save(GeneralAccountingConfiguration pConfiguration);

    GeneralAccountingConfiguration getDefaultConfig();
}
