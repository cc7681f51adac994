/*
 * Carries one transcoding inside a template update message: the source kind and id, the found
 * value, its replacement, and an override flag. Unlike ATranscodValue it has no id, template or
 * extractor fields and no "@type", and unknown JSON properties are ignored when reading it.
 */
package com.drarotro.easycapture.core.business.document.builder.transcoder;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A transcoding added or removed by a template update message. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TranscodTransport {
    private ATranscodValue.CONTEXT_SOURCE contextSource;
    private String idSource;
    private String value;
    private String transcod;
    /**
     * Being a primitive, it is false whenever the JSON omits it.
     */
    private boolean override;

    public ATranscodValue.CONTEXT_SOURCE getContextSource() {
        return contextSource;
    }

    public void setContextSource(ATranscodValue.CONTEXT_SOURCE pContextSource) {
        contextSource = pContextSource;
    }

    public String getIdSource() {
        return idSource;
    }

    public void setIdSource(String pIdSource) {
        idSource = pIdSource;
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

    public boolean isOverride() {
        return override;
    }

    public void setOverride(boolean pOverride) {
        override = pOverride;
    }
}
