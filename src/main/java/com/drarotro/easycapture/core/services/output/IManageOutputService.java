package com.drarotro.easycapture.core.services.output;

import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.users.OBUser;

import java.util.List;

public interface IManageOutputService {
    /** The output methods this host can use (DMS only with a stored DMS configuration). */
    List<OutputMethod> getOutputMethods();

    /** True when every output run after a validation can be used. */
    boolean canValidate();

    /** Sends the document to its pending outputs; pKeepFailed keeps failed outputs pending, pLock leaves it locked. */
    void sendOutput(DocumentBean pDocument, OBUser pUser, boolean pKeepFailed, boolean pLock);
}
