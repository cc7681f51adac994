package com.drarotro.easycapture.core.services.connectors;

import com.drarotro.easycapture.core.model.connectors.AConnector;
import com.drarotro.easycapture.core.model.users.OBUser;

import java.util.List;

public interface IConnectorService {

    List<AConnector> getAllConnectors();

    /** Adds (no id) or updates the connector, and logs it. */
    void saveConnector(AConnector pConnector, OBUser pUser);
}
