/*
 * Creates the document bean service for the given host context.
 */
package com.drarotro.easycapture.core.services.document;

import com.drarotro.easycapture.context.HostContext;

public interface IDocumentBeanServiceFactory {
    IDocumentBeanService create(HostContext pHostContext);
}
