package com.drarotro.easycapture.core.services.document;

import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.users.OBUser;

import java.util.List;

public interface IDocumentBeanService {
    DocumentBean getDocById(String pDocId);

    /** Moves the document to the trash, or deletes it with its files. */
    void remove(String pDocId, boolean pToTrash);

    void deleteDocument(String pDocId, OBUser pUser);

    void flushTrash(OBUser pUser);

    void restoreDocumentsFromTrash(List<String> pDocIds, OBUser pUser);

    /** Deletes the documents kept in the trash longer than easycapture.trash.retentionDays. */
    void deleteWastedDocumentsInTrash();
}
