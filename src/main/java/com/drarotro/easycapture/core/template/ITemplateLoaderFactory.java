/*
 * Creates an ITemplateLoader bound to the HostContext it is given.
 */
package com.drarotro.easycapture.core.template;

import com.drarotro.easycapture.context.HostContext;

public interface ITemplateLoaderFactory {
    ITemplateLoader create(HostContext pHostContext);
}
