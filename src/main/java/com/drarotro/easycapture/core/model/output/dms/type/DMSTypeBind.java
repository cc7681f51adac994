/*
 * Stored in DMSConfig's type list, where addDmsType treats idType as the key; docTypeID names the
 * capture document type, idFolder the target DMS folder, and mappings pair metadata or variables
 * with capture indexes.
 */
package com.drarotro.easycapture.core.model.output.dms.type;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/** Binds a DMS type to a capture document type: where its documents go and which index fills each metadata. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DMSTypeBind {

    /**
     * Key for replacement in DMSConfig.addDmsType: when it is null, this bind is never replaced
     * there.
     */
    private String idType;
    private String nameType;
    private String docTypeID;
    private String idFolder;
    /**
     * Starts empty; setMappings keeps its argument, null included.
     */
    private List<DMSMappingVariable> mappings = new ArrayList<>();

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

    public String getDocTypeID() {
        return docTypeID;
    }

    public void setDocTypeID(String pDocTypeID) {
        docTypeID = pDocTypeID;
    }

    public String getIdFolder() {
        return idFolder;
    }

    public void setIdFolder(String pIdFolder) {
        idFolder = pIdFolder;
    }

    public List<DMSMappingVariable> getMappings() {
        return mappings;
    }

    public void setMappings(List<DMSMappingVariable> pMappings) {
        mappings = pMappings;
    }
}
