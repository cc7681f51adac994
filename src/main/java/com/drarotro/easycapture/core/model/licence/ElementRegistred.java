/*
 * In-memory record of one registered session, tying a token and session id to a user. Creation
 * time is fixed, and touch moves the last-access time forward.
 */
package com.drarotro.easycapture.core.model.licence;

import com.drarotro.easycapture.core.model.users.OBUser;

import java.util.Date;

/**
 * A session registered on a host: its token, user, session id and dates.
 */
public class ElementRegistred {
    private final String token;
    private final OBUser user;
    private final String sessionID;
    /**
     * Taken when the record is constructed.
     */
    private final Date creationDate = new Date();
    /**
     * volatile, so a touch on one thread is seen by threads reading getLastAccessDate.
     */
    private volatile Date lastAccessDate = new Date();

    public ElementRegistred(String pToken, OBUser pUser, String pSessionID) {
        token = pToken;
        user = pUser;
        sessionID = pSessionID;
    }

    public String getToken() {
        return token;
    }

    public OBUser getUser() {
        return user;
    }

    public String getSessionID() {
        return sessionID;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public Date getLastAccessDate() {
        return lastAccessDate;
    }

    public void touch() {
        // Refreshes the last-access time to now.
        lastAccessDate = new Date();
    }
}
