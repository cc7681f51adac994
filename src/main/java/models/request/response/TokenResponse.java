/*
 * Immutable reply carrying a token, the user it belongs to, a session id and a status string, all
 * fixed by the constructor and exposed only through getters.
 */
package models.request.response;

import com.drarotro.easycapture.core.model.users.OBUser;

public class TokenResponse {
    private final String token;
    private final OBUser user;
    private final String sessionID;
    private final String status;

    public TokenResponse(String pToken, OBUser pUser, String pSessionID, String pStatus) {
        token = pToken;
        user = pUser;
        sessionID = pSessionID;
        status = pStatus;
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

    public String getStatus() {
        return status;
    }
}
