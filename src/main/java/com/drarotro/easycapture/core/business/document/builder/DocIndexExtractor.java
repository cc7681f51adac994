package com.drarotro.easycapture.core.business.document.builder;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/** One index of a template: how its value is found in a document's text. */
@JsonDeserialize(as = DocIndexExtractorImpl.class)
public interface DocIndexExtractor {
    String getId();

    void setId(String pId);

    String getDocIndexName();

    /** The value of this index in the text (pages separated by form feeds), or null. */
    String extract(String pText);
}
