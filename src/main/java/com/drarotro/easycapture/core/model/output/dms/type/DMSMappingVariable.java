/*
 * Extends a DMS metadata description with a variable flag and an index name, so a DMSTypeBind can
 * say which capture index feeds each metadata or variable of its DMS type.
 */
package com.drarotro.easycapture.core.model.output.dms.type;

import com.drarotro.easycapture.core.model.output.dms.metadatas.DMSMetadata;

/** A metadata or workflow variable of a DMS type and the capture index whose value fills it. */
public class DMSMappingVariable extends DMSMetadata {

    private boolean variable;
    private String indexName;

    public DMSMappingVariable() {
    }

    /**
     * Goes through the inherited setters because the id, name and type fields are private to
     * DMSMetadata.
     */
    public DMSMappingVariable(String pId, String pName, String pType, boolean pVariable, String pIndexName) {
        setId(pId);
        setName(pName);
        setType(pType);
        variable = pVariable;
        indexName = pIndexName;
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
