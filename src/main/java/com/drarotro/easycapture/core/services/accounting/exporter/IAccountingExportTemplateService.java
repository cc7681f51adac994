/*
 * Declares the export-template operations that AccountingExportTemplateService implements: typed
 * and full listing, lookup by ID or as the default, a background summary for a buyer, and saving
 * with default handling.
 */
package com.drarotro.easycapture.core.services.accounting.exporter;

import com.drarotro.easycapture.core.accounting.template.export.AccountingExportTemplate;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.concurrent.CompletionStage;

public interface IAccountingExportTemplateService {

    <T extends AccountingExportTemplate> List<T> getByType(Class<T> pType);

    List<AccountingExportTemplate> getAll();

    /**
     * In the shown implementation, the stage completes with null when no template has the ID.
     */
    CompletionStage<ObjectNode> getAdditionnalInformation(String pTemplateID, String pBuyerID);

    AccountingExportTemplate getByID(String pID);

    AccountingExportTemplate getDefaultExportTemplate();

    void save(AccountingExportTemplate pTemplate, String[] pBuyerIDs, OBUser pUser);
}
