package com.drarotro.easycapture.core.services.accounting;

import com.drarotro.easycapture.core.model.accounting.LedgerType;
import com.drarotro.easycapture.core.model.users.OBUser;

public interface ILedgerTypeService {
    Iterable<LedgerType> getAll();

    void save(LedgerType pLedgerType, OBUser pUser);

    /** Deletes the ledger type and unlinks it from the document types. */
    void delete(String pLedgerTypeID, OBUser pUser);
}
