/*
 * Builds an IBuyerService working on the given host's context.
 */
package com.drarotro.easycapture.core.services.corporate;

import com.drarotro.easycapture.context.HostContext;

public interface IBuyerServiceFactory {
    IBuyerService create(HostContext pHostContext);
}
