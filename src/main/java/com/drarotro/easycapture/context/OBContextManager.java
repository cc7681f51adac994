/*
 * At startup, creates one HostContext for each entry of the "easycapture.hosts" setting and serves
 * them by domain from a concurrent map. All contexts share a single Mongo client, which the
 * application's stop hook closes. Each new context gets a default administrator if its user store
 * is empty. The map is written during construction and by resetHostContext, and it is read by
 * lookups at request time.
 */
package com.drarotro.easycapture.context;

import com.drarotro.common.utils.file.OBFileUtil;
import com.drarotro.easycapture.core.dao.user.UserDAO;
import com.drarotro.easycapture.core.dao.user.UserDAOFactory;
import com.drarotro.easycapture.core.model.exceptions.OBContextException;
import com.drarotro.easycapture.core.model.users.CaptureUser;
import com.drarotro.easycapture.core.services.license.ILicenceServiceFactory;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.typesafe.config.Config;
import org.bson.Document;
import play.inject.ApplicationLifecycle;

import javax.inject.Inject;
import javax.inject.Singleton;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The host contexts of the hosts listed in the settings, by domain.
 */
@Singleton
public class OBContextManager {
    private final Config config;
    private final MongoClient mongoClient;
    private final ILicenceServiceFactory licenceServiceFactory;
    private final UserDAOFactory userDAOFactory;
    private final Map<String, HostContext> contexts = new ConcurrentHashMap<>();
    /**
     * Volatile so that a change made on one thread is seen by readers on other threads; it starts
     * as true.
     */
    private volatile boolean jvm64 = true;

    @Inject
    public OBContextManager(Config pConfig, ApplicationLifecycle pLifecycle, ILicenceServiceFactory pLicenceServiceFactory, UserDAOFactory pUserDAOFactory) {
        config = pConfig;
        licenceServiceFactory = pLicenceServiceFactory;
        userDAOFactory = pUserDAOFactory;
        // The temp folder and the Mongo client are set up before any host context because
        // createContext uses the client.
        OBFileUtil.setTempFolder(new File(pConfig.getString("easycapture.tempFolder")));
        mongoClient = MongoClients.create(pConfig.getString("easycapture.mongodb.uri"));
        pLifecycle.addStopHook(() -> {
            mongoClient.close();
            return CompletableFuture.completedFuture(null);
        });
        for (Config host : pConfig.getConfigList("easycapture.hosts")) {
            // If a domain appears twice in the list, both contexts are built, but the later one
            // replaces the earlier one in the map.
            contexts.put(host.getString("domain"), createContext(host));
        }
    }

    private HostContext createContext(Config pHost) {
        HostContext context = new HostContext(pHost.getString("domain"), mongoClient.getDatabase(pHost.getString("database")),
                new File(pHost.getString("dataFolder")), config, licenceServiceFactory);
        UserDAO userDAO = userDAOFactory.create(context);
        // An empty filter counts every user, so the admin is created only for a host with no users
        // at all. The login and password come from the shared settings, not from the host entry.
        if (userDAO.count(new Document()) == 0) {
            CaptureUser admin = new CaptureUser();
            admin.setLogin(config.getString("easycapture.admin.login"));
            admin.changePassword(config.getString("easycapture.admin.password"));
            admin.setAllRights();
            userDAO.save(admin);
        }
        return context;
    }

    public Iterable<HostContext> getAllContext() {
        // Returns a copy, so callers can't change the map and won't see contexts that are swapped
        // in later.
        return new ArrayList<>(contexts.values());
    }

    public boolean isJvm64() {
        return jvm64;
    }

    public void setJvm64(boolean pJvm64) {
        jvm64 = pJvm64;
    }

    public String extractDomain(String pFullDomain) {
        int port = pFullDomain.lastIndexOf(':');
        // A colon counts as a port separator only if it comes after the last closing bracket. For
        // example, "example.com:9000" gives "example.com" and "[::1]:9000" gives "[::1]". "[::1]"
        // is returned unchanged because its last colon (2) comes before its bracket (4).
        return port > pFullDomain.lastIndexOf(']') ? pFullDomain.substring(0, port) : pFullDomain;
    }

    public HostContext getHostContext(String pDomain) throws OBContextException {
        HostContext context = contexts.get(pDomain);
        if (context == null) {
            // Lookups use exact map keys, so a domain that still carries a port is not found.
            throw new OBContextException("No host context for the domain '" + pDomain + "'");
        }
        return context;
    }

    /**
     * Rebuilds the host context from its settings and stored configuration; its registered sessions are dropped.
     */
    public boolean resetHostContext(HostContext pContext) {
        // The settings are read again; if the domain is no longer listed, nothing changes and
        // false is returned.
        List<? extends Config> hosts = config.getConfigList("easycapture.hosts");
        for (Config host : hosts) {
            if (host.getString("domain").equals(pContext.getDomain())) {
                // Callers that still hold the old context keep using it. The new one reloads the
                // host keys from its data folder and checks again for an admin user.
                contexts.put(pContext.getDomain(), createContext(host));
                return true;
            }
        }
        return false;
    }
}
