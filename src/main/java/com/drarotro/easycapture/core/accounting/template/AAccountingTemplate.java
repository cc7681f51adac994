package com.drarotro.easycapture.core.accounting.template;

import com.drarotro.easycapture.core.model.AOBObject;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/** What import and export templates share; the type id is a real property so that lists of templates keep it too. */
public abstract class AAccountingTemplate extends AOBObject {

    private String name;
    private boolean templateDefault;
    private List<String> buyerIDs;

    @JsonProperty("@type")
    public String getType() {
        return getClass().getSimpleName();
    }

    public String getName() {
        return name;
    }

    public void setName(String pName) {
        name = pName;
    }

    public boolean isTemplateDefault() {
        return templateDefault;
    }

    public void setTemplateDefault(boolean pTemplateDefault) {
        templateDefault = pTemplateDefault;
    }

    public List<String> getBuyerIDs() {
        return buyerIDs;
    }

    public void setBuyerIDs(List<String> pBuyerIDs) {
        buyerIDs = pBuyerIDs;
    }
}
