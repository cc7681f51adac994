/*
 * Base of the rules that pick one index value from the list of matches. Jackson reads the subclass
 * from "@type" and uses OccurrenceRuleIndex when that property is absent.
 */
package com.drarotro.easycapture.core.business.document.builder.rules;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

/** Chooses the value of an index among the matches of its regular expressions. */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "@type", defaultImpl = OccurrenceRuleIndex.class)
@JsonSubTypes({@JsonSubTypes.Type(value = OccurrenceRuleIndex.class, name = "OccurrenceRuleIndex")})
public abstract class ARuleIndex {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String pId) {
        id = pId;
    }

    // When called from DocIndexExtractorImpl.extract, pMatches is never empty; a rule may still
    // return null when no match fits.
    public abstract String choose(List<String> pMatches);
}
