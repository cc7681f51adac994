/*
 * Creates the type index model service for a given host context.
 */
package com.drarotro.easycapture.core.services.template;

import com.drarotro.easycapture.context.HostContext;

public interface ITypeIndexModelServiceFactory {
    ITypeIndexModelService create(HostContext pHostContext);
}
