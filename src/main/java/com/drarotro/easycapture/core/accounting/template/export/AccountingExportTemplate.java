/*
 * Abstract base of export templates that adds an output encoding and a file extension to the
 * shared template fields. Jackson picks the concrete subclass from the "@type" property, which
 * AAccountingTemplate.getType already writes.
 */
package com.drarotro.easycapture.core.accounting.template.export;

import com.drarotro.easycapture.core.accounting.template.export.sage.AccountingExportTemplateSageOMC;
import com.drarotro.easycapture.core.accounting.template.AAccountingTemplate;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "@type")
@JsonSubTypes({@JsonSubTypes.Type(value = AccountingExportTemplateTxtCSV.class, name = "AccountingExportTemplateTxtCSV"),
        @JsonSubTypes.Type(value = AccountingExportTemplateSageOMC.class, name = "AccountingExportTemplateSageOMC"),
        @JsonSubTypes.Type(value = AccountingExportTemplateScript.class, name = "AccountingExportTemplateScript")})
public abstract class AccountingExportTemplate extends AAccountingTemplate {

    // These defaults stay when the JSON omits them: UTF-8 encoding and the extension "txt".
    private String encoding = "UTF-8";
    private String fileExtension = "txt";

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
