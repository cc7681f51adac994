/*
 * Simple id/label pair; both are strings and either may be null.
 */
package com.drarotro.easycapture.core.model.bean;

public class AdditionalInformation {
    private String id;
    private String label;

    public String getId() {
        return id;
    }

    public void setId(String pId) {
        id = pId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String pLabel) {
        label = pLabel;
    }
}
