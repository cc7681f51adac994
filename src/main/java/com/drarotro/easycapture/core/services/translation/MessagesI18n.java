/*
 * Resolves message keys through the Play MessagesApi, always in the application's default
 * language.
 */
package com.drarotro.easycapture.core.services.translation;

import com.drarotro.easycapture.context.HostContext;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import play.i18n.Lang;
import play.i18n.MessagesApi;

public class MessagesI18n implements IMessagesI18n {

    private final MessagesApi messagesApi;

    @Inject
    public MessagesI18n(@Assisted HostContext pHostContext, MessagesApi pMessagesApi) {
        messagesApi = pMessagesApi;
    }

    @Override
    public String getMessage(String pKey) {
        // Lang.defaultLang() is used for every key, so the text does not follow any per-request
        // language.
        return messagesApi.get(Lang.defaultLang(), pKey);
    }
}
