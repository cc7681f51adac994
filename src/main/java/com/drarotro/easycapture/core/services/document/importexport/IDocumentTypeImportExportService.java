package com.drarotro.easycapture.core.services.document.importexport;

import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.output.dms.type.DMSTypeBind;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.template.DocumentTypeContainer;
import org.bson.types.ObjectId;

import java.util.List;

public interface IDocumentTypeImportExportService {
    /** The document type with its generic template and third-part types; null when unknown. */
    DocumentTypeContainer exportDocumentType(ObjectId pDocumentTypeID);

    /**
     * Stores the container as new objects (the template also copied for each buyer listed) and binds the DMS type to the document type.
     */
    void importDocumentType(DocumentTypeContainer pContainer, OBUser pUser, String pSessionID, DMSTypeBind pDMSTypeBind, List<String> pBuyerIDs)
            throws OBException;
}
