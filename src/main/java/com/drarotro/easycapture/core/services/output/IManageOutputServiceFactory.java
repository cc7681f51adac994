/*
 * Builds the output service that works for one given host context.
 */
package com.drarotro.easycapture.core.services.output;

import com.drarotro.easycapture.context.HostContext;

public interface IManageOutputServiceFactory {
    IManageOutputService create(HostContext pHostContext);
}
