/*
 * Assisted-injection factory that builds an accounting configuration service for one host context.
 */
package com.drarotro.easycapture.core.services.accounting;

import com.drarotro.easycapture.context.HostContext;

public interface IAccountingConfigurationServiceFactory {
    IAccountingConfigurationService create(HostContext pHostContext);
}
