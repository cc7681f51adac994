/*
 * Creates the template keyword service for the given host context.
 */
package com.drarotro.easycapture.core.services.keyword;

import com.drarotro.easycapture.context.HostContext;

public interface ITemplateKeywordServiceFactory {
    ITemplateKeywordService create(HostContext pHostContext);
}
