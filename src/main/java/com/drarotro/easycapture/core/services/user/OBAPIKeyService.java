/*
 * Stores API keys in the apiKeys collection: it creates random keys tied to a user, lists and
 * deletes them, and checks a presented key against its expiry.
 */
package com.drarotro.easycapture.core.services.user;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.ADao;
import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.users.OBAPIKey;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Filters;
import org.bson.types.ObjectId;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;

public class OBAPIKeyService implements IOBAPIKeyService {

    private final ADao<OBAPIKey> dao;

    @Inject
    public OBAPIKeyService(@Assisted HostContext pHostContext) {
        dao = new ADao<OBAPIKey>(pHostContext, "apiKeys", OBAPIKey.class) {
        };
    }

    @Override
    public OBAPIKey getValidApiKey(String pKey) {
        OBAPIKey apiKey = dao.findOne(Filters.eq("key", pKey));
        // The test is strict, so a key whose expiration equals the current millisecond is still
        // valid; a null expiration never expires.
        return apiKey == null || (apiKey.getExpirationDate() != null && apiKey.getExpirationDate() < System.currentTimeMillis()) ? null : apiKey;
    }

    @Override
    public List<OBAPIKey> getAllAPIKey() {
        return dao.getAll();
    }

    @Override
    public boolean deleteAPIKey(String pID) {
        // A malformed id returns false before any database call, since new ObjectId would throw on
        // it.
        return ObjectId.isValid(pID) && dao.delete(new ObjectId(pID));
    }

    @Override
    public OBAPIKey generateUserAPIKey(OBUser pUser, String pName, Long pExpirationDate) throws OBException {
        if (pName == null || pName.isEmpty()) {
            throw new OBException("An API key needs a name");
        }
        long now = System.currentTimeMillis();
        // An expiration at or before now is refused, so a new key is never already expired.
        if (pExpirationDate != null && pExpirationDate <= now) {
            throw new OBException("The expiration date of an API key must be in the future");
        }
        // 32 random bytes in unpadded URL-safe Base64 give a 43-character key that fits in URLs
        // and headers.
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        OBAPIKey apiKey = new OBAPIKey();
        apiKey.setName(pName);
        apiKey.setKey(Base64.getUrlEncoder().withoutPadding().encodeToString(random));
        apiKey.setUserID(pUser.getIdString());
        apiKey.setCreationDate(now);
        apiKey.setExpirationDate(pExpirationDate);
        return dao.save(apiKey);
    }
}
