/*
 * Creates the third-part template service for a given host context.
 */
package com.drarotro.easycapture.core.services.template;

import com.drarotro.easycapture.context.HostContext;

public interface IThirdPartTemplateServiceFactory {
    IThirdPartTemplateService create(HostContext pHostContext);
}
