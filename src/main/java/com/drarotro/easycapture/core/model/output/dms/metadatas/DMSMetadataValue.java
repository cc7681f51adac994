/*
 * Pairs a metadata or variable id with a string value, as used in the value lists of DMSDocument
 * and DMSTaskValidation.
 */
package com.drarotro.easycapture.core.model.output.dms.metadatas;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** The value of one metadata (or workflow variable) of a DMS type. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DMSMetadataValue {

    private String id;
    private String value;

    /**
     * No-argument constructor for Jackson, which then fills the fields through the setters.
     */
    public DMSMetadataValue() {
    }

    public DMSMetadataValue(String pId, String pValue) {
        id = pId;
        value = pValue;
    }

    public String getId() {
        return id;
    }

    public void setId(String pId) {
        id = pId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String pValue) {
        value = pValue;
    }
}
