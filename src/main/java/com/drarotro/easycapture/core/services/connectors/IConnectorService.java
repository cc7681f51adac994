/*
 * Declares listing every connector and saving one on behalf of a user, as ConnectorService
 * implements it.
 */
package com.drarotro.easycapture.core.services.connectors;

import com.drarotro.easycapture.core.model.connectors.AConnector;
import com.drarotro.easycapture.core.model.users.OBUser;

import java.util.List;

public interface IConnectorService {

    List<AConnector> getAllConnectors();

    void saveConnector(AConnector pConnector, OBUser pUser);
}
