/*
 * Describes one metadata field by id, name and type string; DMSType lists these both as metadata
 * and as workflow variables, and DMSMappingVariable extends it with the capture index that fills
 * it.
 */
package com.drarotro.easycapture.core.model.output.dms.metadatas;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A metadata (or workflow variable) declared by a DMS type. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DMSMetadata {

    private String id;
    private String name;
    private String type;

    public String getId() {
        return id;
    }

    public void setId(String pId) {
        id = pId;
    }

    public String getName() {
        return name;
    }

    public void setName(String pName) {
        name = pName;
    }

    public String getType() {
        return type;
    }

    public void setType(String pType) {
        type = pType;
    }
}
