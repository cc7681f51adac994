package com.drarotro.easycapture.core.model.part.keyword.interfaces;

import com.drarotro.easycapture.core.model.part.keyword.TemplateKeyword;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/** A word a buyer attaches to one of its templates. */
@JsonDeserialize(as = TemplateKeyword.class)
public interface ITemplateKeyword {
    String getValue();
}
