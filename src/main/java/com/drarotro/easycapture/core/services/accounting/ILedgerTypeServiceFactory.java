/*
 * Assisted-injection factory that builds a ledger type service for one host context.
 */
package com.drarotro.easycapture.core.services.accounting;

import com.drarotro.easycapture.context.HostContext;

public interface ILedgerTypeServiceFactory {
    ILedgerTypeService create(HostContext pHostContext);
}
