package com.drarotro.easycapture.core.accounting.template.export;

import com.drarotro.easycapture.core.accounting.template.export.sage.AccountingExportTemplateSageOMC;
import com.drarotro.easycapture.core.model.AOBObject;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

/** The type id is a real property so that lists of templates keep it too. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "@type")
@JsonSubTypes({@JsonSubTypes.Type(value = AccountingExportTemplateTxtCSV.class, name = "AccountingExportTemplateTxtCSV"),
        @JsonSubTypes.Type(value = AccountingExportTemplateSageOMC.class, name = "AccountingExportTemplateSageOMC"),
        @JsonSubTypes.Type(value = AccountingExportTemplateScript.class, name = "AccountingExportTemplateScript")})
public abstract class AccountingExportTemplate extends AOBObject {

    private String name;
    private boolean templateDefault;
    private List<String> buyerIDs;
    private String encoding = "UTF-8";
    private String fileExtension = "txt";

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

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String pEncoding) {
        encoding = pEncoding;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public void setFileExtension(String pFileExtension) {
        fileExtension = pFileExtension;
    }
}
