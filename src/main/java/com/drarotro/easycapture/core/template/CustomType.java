package com.drarotro.easycapture.core.template;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A document type given by a template in place of its generic one. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CustomType {
    private String id;
    private String name;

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
}
