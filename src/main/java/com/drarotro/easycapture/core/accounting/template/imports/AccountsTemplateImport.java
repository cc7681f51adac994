/*
 * Abstract base of account import templates that adds no field to AAccountingTemplate. Its
 * annotations let Jackson choose one of four subclasses (XML, TXT/CSV, JDBC/SQL, Sage OMC) from
 * the "@type" value.
 */
package com.drarotro.easycapture.core.accounting.template.imports;

import com.drarotro.easycapture.core.accounting.template.imports.txtcsv.AccountsTemplateImportTxtCSV;
import com.drarotro.easycapture.core.accounting.template.imports.xml.AccountsTemplateImportXML;
import com.drarotro.easycapture.core.accounting.template.AAccountingTemplate;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * The type names equal the subclasses' simple names, which is what the inherited getType writes,
 * so a saved template reads back as the same class.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "@type")
@JsonSubTypes({@JsonSubTypes.Type(value = AccountsTemplateImportXML.class, name = "AccountsTemplateImportXML"),
        @JsonSubTypes.Type(value = AccountsTemplateImportTxtCSV.class, name = "AccountsTemplateImportTxtCSV"),
        @JsonSubTypes.Type(value = AccountsTemplateImportBDDSQL.class, name = "AccountsTemplateImportBDDSQL"),
        @JsonSubTypes.Type(value = AccountsTemplateImportSageOMC.class, name = "AccountsTemplateImportSageOMC")})
public abstract class AccountsTemplateImport extends AAccountingTemplate {
}
