package com.drarotro.easycapture.core.template;

import com.drarotro.easycapture.core.model.accounting.LedgerType;
import com.drarotro.easycapture.core.model.part.ThirdPartType;

import java.util.ArrayList;
import java.util.List;

/** A document type with the ledger type and third-part types it refers to, for export and import. */
public class DocumentTypeContainer {
    private DocumentType documentType;
    private LedgerType ledgerType;
    private List<ThirdPartType> thirdPartTypes = new ArrayList<>();

    public DocumentType getDocumentType() {
        return documentType;
    }

    public void setDocumentType(DocumentType pDocumentType) {
        documentType = pDocumentType;
    }

    public LedgerType getLedgerType() {
        return ledgerType;
    }

    public void setLedgerType(LedgerType pLedgerType) {
        ledgerType = pLedgerType;
    }

    public List<ThirdPartType> getThirdPartTypes() {
        return thirdPartTypes;
    }

    public void setThirdPartTypes(List<ThirdPartType> pThirdPartTypes) {
        thirdPartTypes = pThirdPartTypes;
    }
}
