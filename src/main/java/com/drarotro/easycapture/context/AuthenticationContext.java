/*
 * Holds one host's signed-in sessions in a concurrent map from token to ElementRegistred. A login
 * takes a random token from getTokenAuthentication and registers it through increaseNbClient,
 * which first asks the host's licence service whether one more client is allowed. Later requests
 * find their session by token, and sessions leave by explicit removal or when
 * cleanClientRegistered finds them idle past a timeout.
 */
package com.drarotro.easycapture.context;

import com.drarotro.common.LicenceResult;
import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.licence.ElementRegistred;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.model.users.Session;
import com.drarotro.easycapture.core.services.license.ILicenceServiceFactory;
import play.mvc.Http;

import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The sessions registered on one host, by token.
 */
public class AuthenticationContext {
    public static final String TOKEN = "token";

    private final HostContext hostContext;
    private final ILicenceServiceFactory licenceServiceFactory;
    private final ContextCrypt contextCrypt;
    private final Map<String, ElementRegistred> registered = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public AuthenticationContext(HostContext pHostContext, ILicenceServiceFactory pLicenceServiceFactory, ContextCrypt pContextCrypt) {
        hostContext = pHostContext;
        licenceServiceFactory = pLicenceServiceFactory;
        contextCrypt = pContextCrypt;
    }

    public String getTokenFromRequest(Http.Request pRequest) throws OBException {
        // The header takes priority over the query parameter; with neither present, the result is
        // null.
        return pRequest.header(TOKEN).orElse(pRequest.queryString(TOKEN).orElse(null));
    }

    public String getTokenAuthentication(OBUser pUser, Duration pValidity) {
        if (pUser == null) {
            return null;
        }
        // 32 random bytes encode to 43 URL-safe Base64 characters without padding, and the token
        // carries no user data.
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * Registers the session only when the host's licences allow one more client.
     */
    public synchronized LicenceResult increaseNbClient(String pToken, OBUser pUser) {
        // The count passed is the number of sessions before this one. synchronized serializes
        // calls to this method, so two logins cannot both pass the check on the same count.
        LicenceResult result = licenceServiceFactory.create(hostContext).checkNewClient(registered.size());
        if (result == LicenceResult.OK) {
            register(pToken, pUser);
        }
        return result;
    }

    public ElementRegistred register(String pToken, OBUser pUser) {
        // Each registration gets a new random session ID, and an existing entry under the same
        // token is replaced.
        ElementRegistred element = new ElementRegistred(pToken, pUser, UUID.randomUUID().toString());
        registered.put(pToken, element);
        return element;
    }

    public ElementRegistred getUserAlreadyConnected(String pToken) {
        // A null token returns null without a map lookup.
        ElementRegistred element = pToken == null ? null : registered.get(pToken);
        if (element != null) {
            element.touch();
        }
        return element;
    }

    public void cleanClientRegistered(Duration pTimeout) {
        long limit = System.currentTimeMillis() - pTimeout.toMillis();
        // Removes entries whose last access is older than now minus pTimeout. With a 30-minute
        // timeout, a session last used 31 minutes ago is removed and one used 29 minutes ago
        // stays.
        registered.values().removeIf(e -> e.getLastAccessDate().getTime() < limit);
    }

    public List<ElementRegistred> getElementsRegistered() {
        // Returns a copy, so callers can iterate while sessions change.
        return new ArrayList<>(registered.values());
    }

    public List<Session> getSessions() {
        List<Session> sessions = new ArrayList<>();
        registered.values().forEach(e -> sessions.add(new Session(e.getUser().getLogin(), e.getSessionID(), e.getCreationDate(), e.getLastAccessDate())));
        return sessions;
    }

    public boolean removeSession(Session pSession) {
        // Both the session ID and the login must match; a null session removes nothing and returns
        // false.
        return pSession != null && registered.values().removeIf(e -> e.getSessionID().equals(pSession.getSessionID()) && e.getUser().getLogin().equals(pSession.getLogin()));
    }

    public boolean unregistredElement(String pToken) {
        return pToken != null && registered.remove(pToken) != null;
    }

    public ContextCrypt getContextCrypt() {
        return contextCrypt;
    }
}
