/*
 * Builds an IScriptService that works against the given host's context.
 */
package com.drarotro.easycapture.core.services.scripting;

import com.drarotro.easycapture.context.HostContext;

public interface IScriptServiceFactory {
    IScriptService create(HostContext pHostContext);
}
