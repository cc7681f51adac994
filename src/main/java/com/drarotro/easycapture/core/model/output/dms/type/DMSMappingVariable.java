package com.drarotro.easycapture.core.model.output.dms.type;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A metadata or workflow variable of a DMS type and the capture index whose value fills it. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DMSMappingVariable {

    private String id;
    private String name;
    private String type;
    private boolean variable;
    private String indexName;

    public DMSMappingVariable() {
    }

    public DMSMappingVariable(String pId, String pName, String pType, boolean pVariable, String pIndexName) {
        id = pId;
        name = pName;
        type = pType;
        variable = pVariable;
        indexName = pIndexName;
    }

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

    public boolean isVariable() {
        return variable;
    }

    public void setVariable(boolean pVariable) {
        variable = pVariable;
    }

    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String pIndexName) {
        indexName = pIndexName;
    }
}
