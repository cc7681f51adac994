package com.drarotro.easycapture.core.services.general;

import com.drarotro.easycapture.core.model.general.AppInformation;
import com.drarotro.easycapture.core.model.output.StandardOutput;

import java.util.List;
import java.util.Map;

public interface IAppInformationService {

    Map<String, Object> getInfoServer();

    AppInformation getAppInformation();

    void save(AppInformation pAppInformation);

    /** The standard outputs the host's application mode can run (stored again when some had to be dropped). */
    List<StandardOutput> getAndVerifyStandardOuputs();

    void changeDefaultDocType(String pDocTypeId);
}
