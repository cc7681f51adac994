/*
 * Creates an IBundleService bound to the HostContext passed to create.
 */
package com.drarotro.easycapture.core.services.accounting.bundle;

import com.drarotro.easycapture.context.HostContext;

public interface IBundleServiceFactory {
    IBundleService create(HostContext pHostContext);
}
