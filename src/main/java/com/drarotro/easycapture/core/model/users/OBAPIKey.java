/*
 * Records an API key with a display name, the key string, the owning user's id, and creation and
 * expiration times as numbers.
 */
package com.drarotro.easycapture.core.model.users;

import com.drarotro.easycapture.core.model.AOBObject;

public class OBAPIKey extends AOBObject {

    private String name;
    private String key;
    private String userID;
    private long creationDate;
    /**
     * A boxed Long, unlike creationDate, so it can be null when no expiration is set; unboxing it
     * into a long while null would throw.
     */
    private Long expirationDate;

    public String getName() {
        return name;
    }

    public void setName(String pName) {
        name = pName;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String pKey) {
        key = pKey;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String pUserID) {
        userID = pUserID;
    }

    public long getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(long pCreationDate) {
        creationDate = pCreationDate;
    }

    public Long getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Long pExpirationDate) {
        expirationDate = pExpirationDate;
    }
}
