/*
 * Template DAO for accounting export templates in "accountExportTemplates"; the default and type
 * lookups come from ATemplateDAO.
 */
package com.drarotro.easycapture.core.dao.accounting;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.template.export.AccountingExportTemplate;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

public class AccountingTemplateExportDAO extends ATemplateDAO<AccountingExportTemplate> {

    @Inject
    public AccountingTemplateExportDAO(@Assisted HostContext pHostContext) {
        super(pHostContext, "accountExportTemplates", AccountingExportTemplate.class);
    }
}
