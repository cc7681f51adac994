package com.drarotro.easycapture.core.services.user;

import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.users.OBAPIKey;
import com.drarotro.easycapture.core.model.users.OBUser;

import java.util.List;

public interface IOBAPIKeyService {

    /** The stored, unexpired key with this value, or null. */
    OBAPIKey getValidApiKey(String pKey);

    List<OBAPIKey> getAllAPIKey();

    boolean deleteAPIKey(String pID);

    /** A new key of the user; pExpirationDate in epoch millis, null for none. */
    OBAPIKey generateUserAPIKey(OBUser pUser, String pName, Long pExpirationDate) throws OBException;
}
