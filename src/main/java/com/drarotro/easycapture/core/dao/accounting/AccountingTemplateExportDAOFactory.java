/*
 * Assisted-injection factory that gives an AccountingTemplateExportDAO bound to one host.
 */
package com.drarotro.easycapture.core.dao.accounting;

import com.drarotro.easycapture.context.HostContext;

public interface AccountingTemplateExportDAOFactory {
    AccountingTemplateExportDAO create(HostContext pHostContext);
}
