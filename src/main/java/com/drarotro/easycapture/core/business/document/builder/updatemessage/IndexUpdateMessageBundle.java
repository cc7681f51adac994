/*
 * Holds the messages of one update request in order. The list starts empty, but setMessages stores
 * whatever it is given, including null, unlike the list setters of DocIndexExtractorImpl.
 */
package com.drarotro.easycapture.core.business.document.builder.updatemessage;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/** The messages of one update request, read each through UpdateIndexMessageDeserializer. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IndexUpdateMessageBundle {
    private List<IndexUpdateMessage> messages = new ArrayList<>();

    public List<IndexUpdateMessage> getMessages() {
        return messages;
    }

    public void setMessages(List<IndexUpdateMessage> pMessages) {
        messages = pMessages;
    }
}
