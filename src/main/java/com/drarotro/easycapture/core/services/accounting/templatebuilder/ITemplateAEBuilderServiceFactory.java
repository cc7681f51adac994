/*
 * Creates an ITemplateAEBuilderService tied to the HostContext given to create.
 */
package com.drarotro.easycapture.core.services.accounting.templatebuilder;

import com.drarotro.easycapture.context.HostContext;

public interface ITemplateAEBuilderServiceFactory {
    ITemplateAEBuilderService create(HostContext pHostContext);
}
