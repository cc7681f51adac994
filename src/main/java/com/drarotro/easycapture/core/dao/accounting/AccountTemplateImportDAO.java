/*
 * Template DAO for account import templates in "accountImportTemplates"; the default and type
 * lookups come from ATemplateDAO.
 */
package com.drarotro.easycapture.core.dao.accounting;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.template.imports.AccountsTemplateImport;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

public class AccountTemplateImportDAO extends ATemplateDAO<AccountsTemplateImport> {

    @Inject
    public AccountTemplateImportDAO(@Assisted HostContext pHostContext) {
        super(pHostContext, "accountImportTemplates", AccountsTemplateImport.class);
    }
}
