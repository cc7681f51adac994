/*
 * Creates an account service bound to a host context.
 */
package com.drarotro.easycapture.core.services.accounting;

import com.drarotro.easycapture.context.HostContext;

public interface IAccountServiceFactory {
    IAccountService create(HostContext pHostContext);
}
