/*
 * Gives the translated text for a message key.
 */
package com.drarotro.easycapture.core.services.translation;

public interface IMessagesI18n {
    String getMessage(String pKey);
}
