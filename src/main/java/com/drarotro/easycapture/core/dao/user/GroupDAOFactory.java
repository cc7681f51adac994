/*
 * Creates a GroupDAO bound to the HostContext given at each call.
 */
package com.drarotro.easycapture.core.dao.user;

import com.drarotro.easycapture.context.HostContext;

public interface GroupDAOFactory {
    GroupDAO create(HostContext pHostContext);
}
