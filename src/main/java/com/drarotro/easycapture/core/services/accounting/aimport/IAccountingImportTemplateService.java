/*
 * Contract for storing account import templates, with buyer ids attached on save, and looking them
 * up by id, subclass type, default flag or all at once.
 */
package com.drarotro.easycapture.core.services.accounting.aimport;

import com.drarotro.easycapture.core.accounting.template.imports.AccountsTemplateImport;
import com.drarotro.easycapture.core.model.users.OBUser;

import java.util.List;

public interface IAccountingImportTemplateService {

    void saveAndCheckExportTemplate(AccountsTemplateImport pTemplate, String[] pBuyerIDs, OBUser pUser);

    void save(AccountsTemplateImport pTemplate, OBUser pUser);

    <T extends AccountsTemplateImport> List<T> getByType(Class<T> pType);

    List<AccountsTemplateImport> getAll();

    AccountsTemplateImport getDefaultImportTemplates();

    AccountsTemplateImport getImportTemplateById(String pID);
}
