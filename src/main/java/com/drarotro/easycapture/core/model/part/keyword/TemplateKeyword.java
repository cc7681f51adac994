/*
 * Stores one keyword value tied to a buyer and a template by their id strings; it implements
 * ITemplateKeyword, whose @JsonDeserialize makes Jackson build this class wherever that interface
 * is read, and getValue is the only member the interface exposes.
 */
package com.drarotro.easycapture.core.model.part.keyword;

import com.drarotro.easycapture.core.model.AOBObject;
import com.drarotro.easycapture.core.model.part.keyword.interfaces.ITemplateKeyword;

/** Collection "keywords". */
public class TemplateKeyword extends AOBObject implements ITemplateKeyword {
    private String buyerID;
    private String templateID;
    private String value;

    public String getBuyerID() {
        return buyerID;
    }

    public void setBuyerID(String pBuyerID) {
        buyerID = pBuyerID;
    }

    public String getTemplateID() {
        return templateID;
    }

    public void setTemplateID(String pTemplateID) {
        templateID = pTemplateID;
    }

    @Override
    public String getValue() {
        return value;
    }

    public void setValue(String pValue) {
        value = pValue;
    }
}
