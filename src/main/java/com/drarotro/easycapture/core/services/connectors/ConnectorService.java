/*
 * Lists and saves connectors in the host's connectors collection. saveConnector decides between
 * add and update from the connector's ID before saving. It then records an APPLICATION log whose
 * message is the translated add or update text followed by the connector's name.
 */
package com.drarotro.easycapture.core.services.connectors;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.ADao;
import com.drarotro.easycapture.core.model.connectors.AConnector;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.logs.ILogServiceFactory;
import com.drarotro.easycapture.core.services.translation.IMessagesI18nFactory;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.List;

public class ConnectorService implements IConnectorService {

    private final HostContext hostContext;
    private final ADao<AConnector> dao;
    private final ILogServiceFactory logServiceFactory;
    private final IMessagesI18nFactory messagesI18nFactory;

    @Inject
    public ConnectorService(@Assisted HostContext pHostContext, ILogServiceFactory pLogServiceFactory, IMessagesI18nFactory pMessagesI18nFactory) {
        hostContext = pHostContext;
        dao = new ADao<AConnector>(pHostContext, "connectors", AConnector.class) {
        };
        logServiceFactory = pLogServiceFactory;
        messagesI18nFactory = pMessagesI18nFactory;
    }

    @Override
    public List<AConnector> getAllConnectors() {
        return dao.getAll();
    }

    @Override
    public void saveConnector(AConnector pConnector, OBUser pUser) {
        // Read before saving: a null ID marks a new connector. A first save logs ADD with
        // "log.message.connector.add", and later saves log UPDATE.
        boolean add = pConnector.getId() == null;
        dao.save(pConnector);
        logServiceFactory.create(hostContext).sendAddLog(new Log(messagesI18nFactory.create(hostContext)
                .getMessage(add ? "log.message.connector.add" : "log.message.connector.update") + " " + pConnector.getName(),
                add ? Log.ACTION.ADD : Log.ACTION.UPDATE, Log.TOPIC.APPLICATION, pConnector.getIdString(), pUser.getLogin()));
    }
}
