/*
 * Base of the stored transcodings. Each one replaces a value found for an index with another text,
 * for one buyer or third-part source. It extends AOBObject, so it carries that class's id. Jackson
 * records the concrete class, TranscodValue or OverrideTranscodValue, in the "@type" property.
 */
package com.drarotro.easycapture.core.business.document.builder.transcoder;

import com.drarotro.easycapture.core.model.AOBObject;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/** A value of an index replaced by another one, for a buyer or a third part (collection "transcodValues"). */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "@type")
@JsonSubTypes({@JsonSubTypes.Type(value = TranscodValue.class, name = "TranscodValue"),
               @JsonSubTypes.Type(value = OverrideTranscodValue.class, name = "OverrideTranscodValue")})
public abstract class ATranscodValue extends AOBObject {

    // The kind of source an entry applies to; TranscodTransport reuses this enum.
    public enum CONTEXT_SOURCE {
        BUYER, THIRDPART
    }

    // Tells whether idSource refers to a buyer or to a third part.
    private CONTEXT_SOURCE contextSource;
    private String idSource;
    private String parentIDTemplate;
    private String idExtractor;
    // The text as found for the index; transcod is the text that replaces it.
    private String value;
    private String transcod;

    public CONTEXT_SOURCE getContextSource() {
        return contextSource;
    }

    public void setContextSource(CONTEXT_SOURCE pContextSource) {
        contextSource = pContextSource;
    }

    public String getIdSource() {
        return idSource;
    }

    public void setIdSource(String pIdSource) {
        idSource = pIdSource;
    }

    public String getParentIDTemplate() {
        return parentIDTemplate;
    }

    public void setParentIDTemplate(String pParentIDTemplate) {
        parentIDTemplate = pParentIDTemplate;
    }

    public String getIdExtractor() {
        return idExtractor;
    }

    public void setIdExtractor(String pIdExtractor) {
        idExtractor = pIdExtractor;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String pValue) {
        value = pValue;
    }

    public String getTranscod() {
        return transcod;
    }

    public void setTranscod(String pTranscod) {
        transcod = pTranscod;
    }
}
