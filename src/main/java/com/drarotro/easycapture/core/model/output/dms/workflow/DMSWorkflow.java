/*
 * Describes a DMS workflow by id, name and step names as read from JSON, skipping unknown fields.
 */
package com.drarotro.easycapture.core.model.output.dms.workflow;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/** A workflow of the DMS and its steps in order. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DMSWorkflow {

    private String id;
    private String name;
    /**
     * No initializer, so getSteps returns null until a list is set or read from JSON.
     */
    private List<String> steps;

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

    public List<String> getSteps() {
        return steps;
    }

    public void setSteps(List<String> pSteps) {
        steps = pSteps;
    }
}
