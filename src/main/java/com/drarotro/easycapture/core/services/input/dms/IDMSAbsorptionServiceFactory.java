/*
 * Creates the DMS input absorption service for the given host context.
 */
package com.drarotro.easycapture.core.services.input.dms;

import com.drarotro.easycapture.context.HostContext;

public interface IDMSAbsorptionServiceFactory {
    IDMSAbsorptionService create(HostContext pHostContext);
}
