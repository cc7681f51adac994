/*
 * Creates the message translator for a given host context.
 */
package com.drarotro.easycapture.core.services.translation;

import com.drarotro.easycapture.context.HostContext;

public interface IMessagesI18nFactory {
    IMessagesI18n create(HostContext pHostContext);
}
