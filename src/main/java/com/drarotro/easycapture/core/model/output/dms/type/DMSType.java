/*
 * Holds what the DMS reports for a document type in JSON, ignoring unknown fields; metadata and
 * workflow variables share the DMSMetadata shape and differ only by the list they sit in.
 */
package com.drarotro.easycapture.core.model.output.dms.type;

import com.drarotro.easycapture.core.model.output.dms.metadatas.DMSMetadata;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/** A document type of the DMS, with its metadata and the variables of its workflow. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DMSType {

    private String idType;
    private String nameType;
    private String idWorkflow;
    /**
     * Both lists start empty, but their setters store the argument as is, so either getter can
     * return null after a null is set.
     */
    private List<DMSMetadata> metadatas = new ArrayList<>();
    private List<DMSMetadata> variables = new ArrayList<>();

    public String getIdType() {
        return idType;
    }

    public void setIdType(String pIdType) {
        idType = pIdType;
    }

    public String getNameType() {
        return nameType;
    }

    public void setNameType(String pNameType) {
        nameType = pNameType;
    }

    public String getIdWorkflow() {
        return idWorkflow;
    }

    public void setIdWorkflow(String pIdWorkflow) {
        idWorkflow = pIdWorkflow;
    }

    public List<DMSMetadata> getMetadatas() {
        return metadatas;
    }

    public void setMetadatas(List<DMSMetadata> pMetadatas) {
        metadatas = pMetadatas;
    }

    public List<DMSMetadata> getVariables() {
        return variables;
    }

    public void setVariables(List<DMSMetadata> pVariables) {
        variables = pVariables;
    }
}
