/*
 * Creates a UserDAO bound to the HostContext given at each call.
 */
package com.drarotro.easycapture.core.dao.user;

import com.drarotro.easycapture.context.HostContext;

public interface UserDAOFactory {
    UserDAO create(HostContext pHostContext);
}
