/*
 * Assisted-injection factory that builds an import template service for one host context.
 */
package com.drarotro.easycapture.core.services.accounting.aimport;

import com.drarotro.easycapture.context.HostContext;

public interface IAccountingImportTemplateServiceFactory {
    IAccountingImportTemplateService create(HostContext pHostContext);
}
