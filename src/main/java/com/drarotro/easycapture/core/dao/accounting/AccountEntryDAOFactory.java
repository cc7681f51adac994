/*
 * Assisted-injection factory that gives an AccountEntryDAO bound to one host.
 */
package com.drarotro.easycapture.core.dao.accounting;

import com.drarotro.easycapture.context.HostContext;

public interface AccountEntryDAOFactory {
    AccountEntryDAO create(HostContext pHostContext);
}
