/*
 * Base of the ways an index finds candidate values in a text. Jackson picks the subclass from the
 * "@type" property and falls back to OBRegex when that property is absent.
 */
package com.drarotro.easycapture.core.business.document.builder.extractor.obregex;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

/** A way to find candidate values of an index in a text. */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "@type", defaultImpl = OBRegex.class)
@JsonSubTypes({@JsonSubTypes.Type(value = OBRegex.class, name = "OBRegex")})
public abstract class AOBRegex {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String pId) {
        id = pId;
    }

    // DocIndexExtractorImpl passes the result to addAll, so an implementation has to return a
    // list, empty when nothing matches, and not null.
    public abstract List<String> findAll(String pText);
}
