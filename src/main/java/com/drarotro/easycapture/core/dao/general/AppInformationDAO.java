package com.drarotro.easycapture.core.dao.general;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.ADao;
import com.drarotro.easycapture.core.model.general.AppInformation;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import org.bson.Document;

/** The single AppInformation document of the host, created with defaults when missing. */
public class AppInformationDAO extends ADao<AppInformation> {

    @Inject
    public AppInformationDAO(@Assisted HostContext pHostContext) {
        super(pHostContext, "appInformation", AppInformation.class);
    }

    public AppInformation getAppInformation() {
        AppInformation appInformation = findOne(new Document());
        return appInformation != null ? appInformation : super.save(new AppInformation());
    }

    /** Saves over the existing document whatever id the given object carries. */
    @Override
    public AppInformation save(AppInformation pAppInformation) {
        pAppInformation.setId(getAppInformation().getId());
        return super.save(pAppInformation);
    }
}
