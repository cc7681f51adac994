/*
 * Creates a DMSConfigDAO tied to the HostContext passed at each call.
 */
package com.drarotro.easycapture.core.dao.bean;

import com.drarotro.easycapture.context.HostContext;

public interface DMSConfigDAOFactory {
    DMSConfigDAO create(HostContext pHostContext);
}
