/*
 * Keeps a single general accounting configuration. getConfig reads the first record found. save
 * writes the given object under the stored record's id, so it replaces that record instead of
 * adding one. getDefaultConfig only builds a new, unsaved object.
 */
package com.drarotro.easycapture.core.services.accounting;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.configuration.GeneralAccountingConfiguration;
import com.drarotro.easycapture.core.dao.ADao;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import org.bson.Document;

public class AccountingConfigurationService implements IAccountingConfigurationService {

    private final ADao<GeneralAccountingConfiguration> dao;

    @Inject
    public AccountingConfigurationService(@Assisted HostContext pHostContext) {
        // Backed by the accountingConfigurations collection, through an anonymous ADao subclass.
        dao = new ADao<GeneralAccountingConfiguration>(pHostContext, "accountingConfigurations", GeneralAccountingConfiguration.class) {
        };
    }

    @Override
    public GeneralAccountingConfiguration getConfig() {
        // An empty filter, so whichever record comes first is returned.
        return dao.findOne(new Document());
    }

    @Override
    public void save(GeneralAccountingConfiguration pConfiguration) {
        GeneralAccountingConfiguration current = getConfig();
        // A null id when nothing is stored yet, so the first save creates the record.
        pConfiguration.setId(current == null ? null : current.getId());
        dao.save(pConfiguration);
    }

    @Override
    public GeneralAccountingConfiguration getDefaultConfig() {
        return new GeneralAccountingConfiguration();
    }
}
