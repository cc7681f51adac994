/*
 * Assisted-injection factory that gives an AccountDAO bound to one host.
 */
package com.drarotro.easycapture.core.dao.accounting;

import com.drarotro.easycapture.context.HostContext;

public interface AccountDAOFactory {
    AccountDAO create(HostContext pHostContext);
}
