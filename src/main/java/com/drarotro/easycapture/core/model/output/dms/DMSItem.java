/*
 * Base for DMS folders and documents, which share an id, a name and a parent id; Jackson picks the
 * subclass from the "@type" property and falls back to DMSFolder when that property is missing.
 */
package com.drarotro.easycapture.core.model.output.dms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/** A folder or a document of the DMS. */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "@type", defaultImpl = DMSFolder.class)
@JsonSubTypes({@JsonSubTypes.Type(value = DMSFolder.class, name = "DMSFolder"), @JsonSubTypes.Type(value = DMSDocument.class, name = "DMSDocument")})
public abstract class DMSItem {

    private String idDMS;
    private String name;
    private String idParent;

    // The class's simple name, which equals the names listed in @JsonSubTypes, so a written item
    // reads back as the same subclass.
    @JsonProperty("@type")
    public String getType() {
        return getClass().getSimpleName();
    }

    // Named explicitly because Jackson would otherwise derive "iddms" from getIDDMS.
    @JsonProperty("idDMS")
    public String getIDDMS() {
        return idDMS;
    }

    @JsonProperty("idDMS")
    public void setIDDMS(String pIdDMS) {
        idDMS = pIdDMS;
    }

    public String getName() {
        return name;
    }

    public void setName(String pName) {
        name = pName;
    }

    public String getIdParent() {
        return idParent;
    }

    public void setIdParent(String pIdParent) {
        idParent = pIdParent;
    }
}
