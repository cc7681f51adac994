/*
 * Creates an IAccountingExportTemplateService for the given HostContext, which matches the
 * @Assisted constructor argument.
 */
package com.drarotro.easycapture.core.services.accounting.exporter;

import com.drarotro.easycapture.context.HostContext;

public interface IAccountingExportTemplateServiceFactory {
    IAccountingExportTemplateService create(HostContext pHostContext);
}
