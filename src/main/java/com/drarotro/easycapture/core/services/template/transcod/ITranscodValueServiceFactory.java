/*
 * Creates the transcoding value service for a given host context.
 */
package com.drarotro.easycapture.core.services.template.transcod;

import com.drarotro.easycapture.context.HostContext;

public interface ITranscodValueServiceFactory {
    ITranscodValueService create(HostContext pHostContext);
}
