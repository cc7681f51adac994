/*
 * Bundles one host's Mongo database, data folder, settings, authentication context, progression
 * indicators and stored host configuration. The constructor first creates the data folder, then
 * the authentication context with an RSA key store in the "keys" subfolder, then one progression
 * indicator per type. Last, it loads the host configuration and falls back to defaults if there is
 * none. After construction, the only state that changes is the host configuration reference.
 */
package com.drarotro.easycapture.context;

import com.drarotro.common.utils.ProgressionIndicator;
import com.drarotro.easycapture.context.configuration.HostConfiguration;
import com.drarotro.easycapture.core.dao.ADao;
import com.drarotro.easycapture.core.services.license.ILicenceServiceFactory;
import com.mongodb.client.MongoDatabase;
import com.typesafe.config.Config;
import org.bson.Document;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.EnumMap;
import java.util.HexFormat;
import java.util.Map;

/**
 * Everything one host (domain) works with: its database, data folder, configuration, sessions and progressions.
 */
public class HostContext {
    private final String domain;
    private final MongoDatabase database;
    private final File dataFolder;
    private final Config config;
    private final AuthenticationContext authenticationContext;
    private final Map<ProgressionIndicator.TYPE, ProgressionIndicator> progressionIndicators = new EnumMap<>(ProgressionIndicator.TYPE.class);
    private HostConfiguration hostConfiguration;

    public HostContext(String pDomain, MongoDatabase pDatabase, File pDataFolder, Config pConfig, ILicenceServiceFactory pLicenceServiceFactory) {
        domain = pDomain;
        database = pDatabase;
        dataFolder = pDataFolder;
        config = pConfig;
        dataFolder.mkdirs();
        // This object is passed on while it is still being built: at this point the progression
        // indicators are not filled yet and the host configuration is still null.
        authenticationContext = new AuthenticationContext(this, pLicenceServiceFactory, new ContextCrypt(new File(dataFolder, "keys")));
        // Every TYPE gets an indicator, so a lookup with a non-null type never returns null.
        for (ProgressionIndicator.TYPE type : ProgressionIndicator.TYPE.values()) {
            progressionIndicators.put(type, new ProgressionIndicator());
        }
        // Reads one record with an empty filter, and an empty store gives null. The default built
        // below is held in memory only and is not saved here.
        hostConfiguration = new ADao<HostConfiguration>(this, "hostConfiguration", HostConfiguration.class) {
        }.findOne(new Document());
        if (hostConfiguration == null) {
            hostConfiguration = new HostConfiguration();
        }
    }

    public String getDomain() {
        return domain;
    }

    public MongoDatabase getDatabase() {
        return database;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Config getConfig() {
        return config;
    }

    public AuthenticationContext getAuthenticationContext() {
        return authenticationContext;
    }

    public HostConfiguration getHostConfiguration() {
        return hostConfiguration;
    }

    /**
     * Replaces the in-memory reference only; nothing is persisted.
     */
    public void setHostConfiguration(HostConfiguration pHostConfiguration) {
        hostConfiguration = pHostConfiguration;
    }

    public ProgressionIndicator getProgressionIndicatorFromType(ProgressionIndicator.TYPE pType) {
        return progressionIndicators.get(pType);
    }

    /**
     * An id of this machine, stable across restarts: a digest of the system's machine id, or of the host name.
     */
    public String getUidcomputer() {
        try {
            // Trimmed so that surrounding whitespace, such as a final newline, does not change the
            // digest.
            File machineId = new File("/etc/machine-id");
            String source = machineId.exists() ? Files.readString(machineId.toPath()).trim() : InetAddress.getLocalHost().getHostName();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8));
            // Keeps the first 16 of SHA-256's 32 bytes, which gives 32 lowercase hex characters;
            // any failure, such as an unknown host, returns null.
            return HexFormat.of().formatHex(digest, 0, 16);
        } catch (Exception e) {
            return null;
        }
    }
}
