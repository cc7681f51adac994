/*
 * Reads and replaces the host configuration. Reads return the copy held in HostContext. save
 * writes to the hostConfiguration collection, installs the new configuration in the HostContext
 * and records an UPDATE log under the APPLICATION topic, with text resolved through the host's
 * i18n messages.
 */
package com.drarotro.easycapture.core.services.configuration;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.context.configuration.HostConfiguration;
import com.drarotro.easycapture.core.dao.ADao;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.logs.ILogServiceFactory;
import com.drarotro.easycapture.core.services.translation.IMessagesI18nFactory;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import org.bson.Document;

public class HostConfigurationService implements IHostConfigurationService {

    private final HostContext hostContext;
    private final ILogServiceFactory logServiceFactory;
    private final IMessagesI18nFactory messagesI18nFactory;

    @Inject
    public HostConfigurationService(@Assisted HostContext pHostContext, ILogServiceFactory pLogServiceFactory, IMessagesI18nFactory pMessagesI18nFactory) {
        hostContext = pHostContext;
        logServiceFactory = pLogServiceFactory;
        messagesI18nFactory = pMessagesI18nFactory;
    }

    @Override
    public HostConfiguration getHostConfiguration() {
        return hostContext.getHostConfiguration();
    }

    @Override
    public void save(HostConfiguration pConfiguration, OBUser pUser) {
        // The trailing braces create an anonymous ADao subclass bound to the hostConfiguration
        // collection.
        ADao<HostConfiguration> dao = new ADao<HostConfiguration>(hostContext, "hostConfiguration", HostConfiguration.class) {
        };
        HostConfiguration existing = dao.findOne(new Document());
        // Reusing the ID of the first stored document makes the save replace it rather than add
        // another. When nothing is stored, the ID is set to null.
        pConfiguration.setId(existing == null ? null : existing.getId());
        dao.save(pConfiguration);
        // Installed only after the write, so if dao.save throws, the running host keeps its
        // previous configuration.
        hostContext.setHostConfiguration(pConfiguration);
        logServiceFactory.create(hostContext).sendAddLog(new Log(messagesI18nFactory.create(hostContext).getMessage("log.message.configuration.update"),
                Log.ACTION.UPDATE, Log.TOPIC.APPLICATION, pConfiguration.getIdString(), pUser.getLogin()));
    }
}
