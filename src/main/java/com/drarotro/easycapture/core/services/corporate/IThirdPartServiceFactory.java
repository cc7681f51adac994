/*
 * Builds an IThirdPartService for one host; ThirdPartService takes this context as its assisted
 * constructor argument.
 */
package com.drarotro.easycapture.core.services.corporate;

import com.drarotro.easycapture.context.HostContext;

public interface IThirdPartServiceFactory {
    IThirdPartService create(HostContext pHostContext);
}
