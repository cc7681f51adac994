package com.drarotro.easycapture.core.services.document;

import com.drarotro.easycapture.core.model.bean.DocumentInfoContainer;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.model.users.USER_DISPLAY;

public interface IDocumentService {
    /**
     * One page (0-based) of the documents matching the filters; null, empty or "_" filters are ignored.
     * pSortField: a field name, "-" first for descending; null sorts by newest.
     */
    DocumentInfoContainer getFilteredInvoiceDocs(OBUser pUser, int pLimit, int pPage, String pBuyer, String pDocumentType, String pState,
                                                 USER_DISPLAY pDisplay, String pText, String pSortField, boolean pInTrash);

    /** Unlocks the documents the user locked in that session. */
    void unlockFromUser(String pLogin, String pSessionID);
}
