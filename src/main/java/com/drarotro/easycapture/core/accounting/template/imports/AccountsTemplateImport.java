package com.drarotro.easycapture.core.accounting.template.imports;

import com.drarotro.easycapture.core.accounting.template.imports.txtcsv.AccountsTemplateImportTxtCSV;
import com.drarotro.easycapture.core.accounting.template.imports.xml.AccountsTemplateImportXML;
import com.drarotro.easycapture.core.model.AOBObject;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

/** The type id is a real property so that lists of templates keep it too. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "@type")
@JsonSubTypes({@JsonSubTypes.Type(value = AccountsTemplateImportXML.class, name = "AccountsTemplateImportXML"),
        @JsonSubTypes.Type(value = AccountsTemplateImportTxtCSV.class, name = "AccountsTemplateImportTxtCSV"),
        @JsonSubTypes.Type(value = AccountsTemplateImportBDDSQL.class, name = "AccountsTemplateImportBDDSQL"),
        @JsonSubTypes.Type(value = AccountsTemplateImportSageOMC.class, name = "AccountsTemplateImportSageOMC")})
public abstract class AccountsTemplateImport extends AOBObject {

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
