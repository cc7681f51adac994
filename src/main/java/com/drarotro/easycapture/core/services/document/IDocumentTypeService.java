package com.drarotro.easycapture.core.services.document;

import com.drarotro.easycapture.core.model.exceptions.OBAlreadyProcessingException;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.template.DocumentType;

public interface IDocumentTypeService {
    Iterable<DocumentType> getAll();

    DocumentType getByID(String pDocumentTypeID);

    void save(DocumentType pDocumentType, OBUser pUser);

    /** Deletes the document type in the background (progression DocType); its documents lose their type, its templates go. */
    void sendDelete(String pDocumentTypeID, OBUser pUser, String pSessionID) throws OBAlreadyProcessingException;
}
