/*
 * Creates an AppInformationDAO bound to the HostContext given at each call.
 */
package com.drarotro.easycapture.core.dao.general;

import com.drarotro.easycapture.context.HostContext;

public interface AppInformationDAOFactory {
    AppInformationDAO create(HostContext pHostContext);
}
