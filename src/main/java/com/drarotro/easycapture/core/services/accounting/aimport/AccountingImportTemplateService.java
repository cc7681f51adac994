/*
 * Stores account import templates through their DAO and tracks which one is the default; the other
 * methods are lookups by id, type, default flag or all. Saving a template while no default exists
 * makes it the default, whatever its own flag says. Saving one flagged as default first clears the
 * flag on the previous default.
 */
package com.drarotro.easycapture.core.services.accounting.aimport;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.template.imports.AccountsTemplateImport;
import com.drarotro.easycapture.core.dao.accounting.AccountTemplateImportDAO;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.Arrays;
import java.util.List;

public class AccountingImportTemplateService implements IAccountingImportTemplateService {

    private final AccountTemplateImportDAO dao;

    @Inject
    public AccountingImportTemplateService(@Assisted HostContext pHostContext) {
        dao = new AccountTemplateImportDAO(pHostContext);
    }

    @Override
    public void saveAndCheckExportTemplate(AccountsTemplateImport pTemplate, String[] pBuyerIDs, OBUser pUser) {
        // A null id array keeps the buyer list the template already holds; an empty array clears
        // it.
        if (pBuyerIDs != null) {
            pTemplate.setBuyerIDs(Arrays.asList(pBuyerIDs));
        }
        save(pTemplate, pUser);
    }

    @Override
    public void save(AccountsTemplateImport pTemplate, OBUser pUser) {
        AccountsTemplateImport current = dao.getDefault();
        if (current == null) {
            pTemplate.setTemplateDefault(true);
        } else if (pTemplate.isTemplateDefault() && !current.getId().equals(pTemplate.getId())) {
            current.setTemplateDefault(false);
            dao.save(current);
        }
        dao.save(pTemplate);
    }

    @Override
    public <T extends AccountsTemplateImport> List<T> getByType(Class<T> pType) {
        return dao.getByType(pType);
    }

    @Override
    public List<AccountsTemplateImport> getAll() {
        return dao.getAll();
    }

    @Override
    public AccountsTemplateImport getDefaultImportTemplates() {
        return dao.getDefault();
    }

    @Override
    public AccountsTemplateImport getImportTemplateById(String pID) {
        return dao.getById(pID);
    }
}
