/*
 * Read-only holder that bundles a host's document, third-party and ledger types with the name of
 * its default document type into one answer. The lists are stored by reference, not copied, so
 * later changes to the caller's lists show through the getters.
 */
package com.drarotro.easycapture.core.facade.types;

import com.drarotro.easycapture.core.model.accounting.LedgerType;
import com.drarotro.easycapture.core.model.part.ThirdPartType;
import com.drarotro.easycapture.core.template.DocumentType;

import java.util.List;

/** All the types of a host, as getOBTypes answers them. */
public class OBTypesFacade {
    private final List<DocumentType> documentTypes;
    private final List<ThirdPartType> thirdPartTypes;
    private final List<LedgerType> ledgerTypes;
    /**
     * The default is a plain string, not a DocumentType; it may be null.
     */
    private final String defaultDocumentType;

    public OBTypesFacade(List<DocumentType> pDocumentTypes, List<ThirdPartType> pThirdPartTypes, List<LedgerType> pLedgerTypes, String pDefaultDocumentType) {
        documentTypes = pDocumentTypes;
        thirdPartTypes = pThirdPartTypes;
        ledgerTypes = pLedgerTypes;
        defaultDocumentType = pDefaultDocumentType;
    }

    public List<DocumentType> getDocumentTypes() {
        return documentTypes;
    }

    public List<ThirdPartType> getThirdPartTypes() {
        return thirdPartTypes;
    }

    public List<LedgerType> getLedgerTypes() {
        return ledgerTypes;
    }

    public String getDefaultDocumentType() {
        return defaultDocumentType;
    }
}
