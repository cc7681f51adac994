/*
 * Stores ledger types through a generic DAO and writes an accounts-topic log entry for each add,
 * update or delete. The log text is a translated message followed by the ledger type's name.
 * Deletion also removes the ledger type from the document types. The DAO, log service and
 * translations all use the host context given at construction.
 */
package com.drarotro.easycapture.core.services.accounting;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.ADao;
import com.drarotro.easycapture.core.model.accounting.LedgerType;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.logs.ILogServiceFactory;
import com.drarotro.easycapture.core.services.translation.IMessagesI18nFactory;
import com.drarotro.easycapture.core.template.DocumentTypeDao;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

public class LedgerTypeService implements ILedgerTypeService {
    private final HostContext hostContext;
    private final ADao<LedgerType> dao;
    private final ILogServiceFactory logServiceFactory;
    private final IMessagesI18nFactory messagesFactory;

    @Inject
    public LedgerTypeService(@Assisted HostContext pHostContext, ILogServiceFactory pLogServiceFactory, IMessagesI18nFactory pMessagesFactory) {
        hostContext = pHostContext;
        // An empty anonymous subclass of ADao, tied to the "ledgerTypes" name and the LedgerType
        // class, is the storage for every method here.
        dao = new ADao<LedgerType>(pHostContext, "ledgerTypes", LedgerType.class) { };
        logServiceFactory = pLogServiceFactory;
        messagesFactory = pMessagesFactory;
    }

    @Override
    public Iterable<LedgerType> getAll() {
        return dao.getAll();
    }

    @Override
    public void save(LedgerType pLedgerType, OBUser pUser) {
        // This is read before dao.save, so the add or update choice follows the object as the
        // caller passed it: a null id means a new ledger type.
        boolean added = pLedgerType.getId() == null;
        dao.save(pLedgerType);
        log(added ? "log.message.ledgerType.add" : "log.message.ledgerType.update", added ? Log.ACTION.ADD : Log.ACTION.UPDATE, pLedgerType, pUser);
    }

    @Override
    public void delete(String pLedgerTypeID, OBUser pUser) {
        LedgerType ledgerType = dao.getById(pLedgerTypeID);
        // An unknown id does nothing: nothing is deleted, nothing is unlinked and nothing is
        // logged.
        if (ledgerType != null) {
            dao.delete(ledgerType.getId());
            // Unlinking uses the caller's id and runs after the ledger type itself is deleted.
            new DocumentTypeDao(hostContext).removeLedgerType(pLedgerTypeID);
            log("log.message.ledgerType.delete", Log.ACTION.DELETE, ledgerType, pUser);
        }
    }

    private void log(String pKey, Log.ACTION pAction, LedgerType pLedgerType, OBUser pUser) {
        // The log text is the translated key, a space and the ledger type name; the ledger type's
        // id string and the user's login are also passed to the log.
        logServiceFactory.create(hostContext).sendAddLog(new Log(messagesFactory.create(hostContext).getMessage(pKey) + " " + pLedgerType.getName(),
                pAction, Log.TOPIC.ACCOUNTS, pLedgerType.getIdString(), pUser.getLogin()));
    }
}
