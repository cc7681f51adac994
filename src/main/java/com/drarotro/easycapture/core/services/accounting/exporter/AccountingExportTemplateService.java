/*
 * Serves accounting export templates for one host through an AccountingTemplateExportDAO built
 * from the injected HostContext. Lookups pass straight through to that DAO.
 * getAdditionnalInformation runs in the background and combines a template with a count of the
 * buyer's unexported entries. save demotes the stored default before storing a template that
 * claims the default flag.
 */
package com.drarotro.easycapture.core.services.accounting.exporter;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.template.export.AccountingExportTemplate;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryDAO;
import com.drarotro.easycapture.core.dao.accounting.AccountingTemplateExportDAO;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Filters;
import play.libs.Json;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

public class AccountingExportTemplateService implements IAccountingExportTemplateService {

    /**
     * Kept so that each getAdditionnalInformation call can build its own AccountEntryDAO.
     */
    private final HostContext hostContext;
    private final AccountingTemplateExportDAO dao;

    @Inject
    public AccountingExportTemplateService(@Assisted HostContext pHostContext) {
        hostContext = pHostContext;
        dao = new AccountingTemplateExportDAO(pHostContext);
    }

    @Override
    public <T extends AccountingExportTemplate> List<T> getByType(Class<T> pType) {
        return dao.getByType(pType);
    }

    @Override
    public List<AccountingExportTemplate> getAll() {
        return dao.getAll();
    }

    /** The template, whether the buyer uses it, and the buyer's entries it would export. */
    @Override
    public CompletionStage<ObjectNode> getAdditionnalInformation(String pTemplateID, String pBuyerID) {
        // No executor is given, so this runs on the common ForkJoinPool. An unknown template ID
        // completes the stage with null instead of failing it.
        return CompletableFuture.supplyAsync(() -> {
            AccountingExportTemplate template = dao.getById(pTemplateID);
            if (template == null) {
                return null;
            }
            ObjectNode result = Json.newObject();
            result.set("template", Json.toJson(template));
            result.put("usedByBuyer", template.getBuyerIDs() != null && template.getBuyerIDs().contains(pBuyerID));
            // The count filters only on buyerID and exported == false.
            result.put("nbUnexportedEntries", new AccountEntryDAO(hostContext).count(Filters.and(Filters.eq("buyerID", pBuyerID), Filters.eq("exported", false))));
            return result;
        });
    }

    @Override
    public AccountingExportTemplate getByID(String pID) {
        return dao.getById(pID);
    }

    @Override
    public AccountingExportTemplate getDefaultExportTemplate() {
        return dao.getDefault();
    }

    /** The first template becomes the default one. */
    @Override
    public void save(AccountingExportTemplate pTemplate, String[] pBuyerIDs, OBUser pUser) {
        if (pBuyerIDs != null) {
            // A null array leaves the template's existing buyer list as it is.
            pTemplate.setBuyerIDs(Arrays.asList(pBuyerIDs));
        }
        AccountingExportTemplate current = dao.getDefault();
        // With no stored default, the saved template is forced to be the default. Otherwise the
        // old default loses its flag, and is saved first, only when this template claims the flag
        // and has a different ID.
        if (current == null) {
            pTemplate.setTemplateDefault(true);
        } else if (pTemplate.isTemplateDefault() && !current.getId().equals(pTemplate.getId())) {
            current.setTemplateDefault(false);
            dao.save(current);
        }
        dao.save(pTemplate);
    }
}
