/*
 * Settings for importing accounts from delimited text: the separator, the encoding, how many
 * leading lines to skip, and which column holds each account field.
 */
package com.drarotro.easycapture.core.accounting.template.imports.txtcsv;

import com.drarotro.easycapture.core.accounting.template.imports.AccountsTemplateImport;

public class AccountsTemplateImportTxtCSV extends AccountsTemplateImport {

    public enum TXT_IMPORT_TYPE {
        GENERAL, PERSONAL
    }

    private String separator = ";";
    private String encoding = "UTF-8";
    /**
     * By default headerLines and accountNumberColumn are 0 and labelColumn is 1, so column 0 holds
     * the number, column 1 holds the label, and no line is skipped.
     */
    private int headerLines;
    private int accountNumberColumn;
    private int labelColumn = 1;
    /**
     * The default of -1 is not a valid zero-based index, so a template read without this field
     * names no collective-account column.
     */
    private int collectiveAccountColumn = -1;

    public String getSeparator() {
        return separator;
    }

    public void setSeparator(String pSeparator) {
        separator = pSeparator;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String pEncoding) {
        encoding = pEncoding;
    }

    public int getHeaderLines() {
        return headerLines;
    }

    public void setHeaderLines(int pHeaderLines) {
        headerLines = pHeaderLines;
    }

    public int getAccountNumberColumn() {
        return accountNumberColumn;
    }

    public void setAccountNumberColumn(int pAccountNumberColumn) {
        accountNumberColumn = pAccountNumberColumn;
    }

    public int getLabelColumn() {
        return labelColumn;
    }

    public void setLabelColumn(int pLabelColumn) {
        labelColumn = pLabelColumn;
    }

    public int getCollectiveAccountColumn() {
        return collectiveAccountColumn;
    }

    public void setCollectiveAccountColumn(int pCollectiveAccountColumn) {
        collectiveAccountColumn = pCollectiveAccountColumn;
    }
}
