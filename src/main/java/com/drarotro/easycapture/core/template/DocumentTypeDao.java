/*
 * Accesses the documentTypes collection and can detach document types from a ledger type.
 */
package com.drarotro.easycapture.core.template;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.ADao;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

public class DocumentTypeDao extends ADao<DocumentType> {
    public DocumentTypeDao(HostContext pHostContext) {
        super(pHostContext, "documentTypes", DocumentType.class);
    }

    public void removeLedgerType(String pLedgerTypeID) {
        // A single updateMany sets ledgerType to null on every document type that referenced the
        // id.
        collection.updateMany(Filters.eq("ledgerType", pLedgerTypeID), Updates.set("ledgerType", null));
    }
}
