/*
 * Plain holder for one login session: the login, a session id, and creation and last-access dates,
 * set either through setters or all at once.
 */
package com.drarotro.easycapture.core.model.users;

import java.util.Date;

public class Session {
    private String login;
    private String sessionID;
    private Date creationDate;
    private Date lastAccessDate;

    public Session() {
    }

    /**
     * Keeps the given Date objects themselves, not copies, so later changes to them show through
     * the getters.
     */
    public Session(String pLogin, String pSessionID, Date pCreationDate, Date pLastAccessDate) {
        login = pLogin;
        sessionID = pSessionID;
        creationDate = pCreationDate;
        lastAccessDate = pLastAccessDate;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String pLogin) {
        login = pLogin;
    }

    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String pSessionID) {
        sessionID = pSessionID;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date pCreationDate) {
        creationDate = pCreationDate;
    }

    public Date getLastAccessDate() {
        return lastAccessDate;
    }

    public void setLastAccessDate(Date pLastAccessDate) {
        lastAccessDate = pLastAccessDate;
    }
}
