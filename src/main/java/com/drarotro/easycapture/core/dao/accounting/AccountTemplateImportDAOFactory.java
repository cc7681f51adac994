/*
 * Assisted-injection factory that gives an AccountTemplateImportDAO bound to one host.
 */
package com.drarotro.easycapture.core.dao.accounting;

import com.drarotro.easycapture.context.HostContext;

public interface AccountTemplateImportDAOFactory {
    AccountTemplateImportDAO create(HostContext pHostContext);
}
