/*
 * Assisted-injection factory that builds an analytical breakdown service for one host context.
 */
package com.drarotro.easycapture.core.services.accounting;

import com.drarotro.easycapture.context.HostContext;

public interface IAnalyticalBreakDownServiceFactory {
    IAnalyticalBreakDownService create(HostContext pHostContext);
}
