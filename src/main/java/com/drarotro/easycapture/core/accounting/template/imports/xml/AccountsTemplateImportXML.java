/*
 * Account import settings for XML sources, stored as five XPath strings: one selects the account
 * nodes and four read the number, label, type and collective account. For example, accountXPath
 * "//account" with accountNumberXPath "@number" would take the number attribute of each account
 * element.
 */
package com.drarotro.easycapture.core.accounting.template.imports.xml;

import com.drarotro.easycapture.core.accounting.template.imports.AccountsTemplateImport;

/** XPath expressions: one for the account nodes, the others relative to an account node. */
public class AccountsTemplateImportXML extends AccountsTemplateImport {

    /**
     * All five fields start as null and are filled from the stored JSON or through the setters.
     */
    private String accountXPath;
    private String accountNumberXPath;
    private String labelXPath;
    private String typeXPath;
    private String collectiveAccountXPath;

    public String getAccountXPath() {
        return accountXPath;
    }

    public void setAccountXPath(String pAccountXPath) {
        accountXPath = pAccountXPath;
    }

    public String getAccountNumberXPath() {
        return accountNumberXPath;
    }

    public void setAccountNumberXPath(String pAccountNumberXPath) {
        accountNumberXPath = pAccountNumberXPath;
    }

    public String getLabelXPath() {
        return labelXPath;
    }

    public void setLabelXPath(String pLabelXPath) {
        labelXPath = pLabelXPath;
    }

    public String getTypeXPath() {
        return typeXPath;
    }

    public void setTypeXPath(String pTypeXPath) {
        typeXPath = pTypeXPath;
    }

    public String getCollectiveAccountXPath() {
        return collectiveAccountXPath;
    }

    public void setCollectiveAccountXPath(String pCollectiveAccountXPath) {
        collectiveAccountXPath = pCollectiveAccountXPath;
    }
}
