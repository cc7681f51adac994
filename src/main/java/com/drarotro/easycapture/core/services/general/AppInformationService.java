/*
 * Reports runtime facts about the server and the host, and reads and writes the host's
 * AppInformation record through a DAO created for each call. The methods that change the record
 * load it, change it in memory and save all of it back.
 */
package com.drarotro.easycapture.core.services.general;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.general.AppInformationDAOFactory;
import com.drarotro.easycapture.core.model.general.AppInformation;
import com.drarotro.easycapture.core.model.output.StandardOutput;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.lang.management.ManagementFactory;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AppInformationService implements IAppInformationService {

    private final HostContext hostContext;
    private final AppInformationDAOFactory appInformationDAOFactory;

    @Inject
    public AppInformationService(@Assisted HostContext pHostContext, AppInformationDAOFactory pAppInformationDAOFactory) {
        hostContext = pHostContext;
        appInformationDAOFactory = pAppInformationDAOFactory;
    }

    @Override
    public Map<String, Object> getInfoServer() {
        Runtime runtime = Runtime.getRuntime();
        // Insertion order is kept, so the keys come out in the order they were put.
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("domain", hostContext.getDomain());
        info.put("applicationMode", hostContext.getHostConfiguration().getApplicationMode());
        info.put("javaVersion", System.getProperty("java.version"));
        info.put("os", System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch"));
        info.put("processors", runtime.availableProcessors());
        info.put("maxMemory", runtime.maxMemory());
        // Bytes of heap in use, allocated minus free: 512 MB allocated with 200 MB free gives 312
        // MB.
        info.put("usedMemory", runtime.totalMemory() - runtime.freeMemory());
        info.put("dataFolderFreeSpace", hostContext.getDataFolder().getUsableSpace());
        // Milliseconds since the JVM started.
        info.put("uptime", ManagementFactory.getRuntimeMXBean().getUptime());
        return info;
    }

    @Override
    public AppInformation getAppInformation() {
        return appInformationDAOFactory.create(hostContext).getAppInformation();
    }

    @Override
    public void save(AppInformation pAppInformation) {
        appInformationDAOFactory.create(hostContext).save(pAppInformation);
    }

    @Override
    public List<StandardOutput> getAndVerifyStandardOuputs() {
        AppInformation appInformation = getAppInformation();
        // Saved only when reInitStandardOutput reports a change; the returned list is the
        // in-memory one either way.
        if (appInformation.reInitStandardOutput(hostContext.getHostConfiguration())) {
            save(appInformation);
        }
        return appInformation.getStandardOutputs();
    }

    @Override
    public void changeDefaultDocType(String pDocTypeId) {
        AppInformation appInformation = getAppInformation();
        // The id is stored as given, and the rest of the loaded record is written back unchanged.
        appInformation.setDefaultDocumentType(pDocTypeId);
        save(appInformation);
    }
}
