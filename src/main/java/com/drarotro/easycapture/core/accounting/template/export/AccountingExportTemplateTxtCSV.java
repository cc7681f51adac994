/*
 * Delimited-text export template with a separator, a header flag and the ordered list of column
 * ids.
 */
package com.drarotro.easycapture.core.accounting.template.export;

import java.util.List;

/** One output line per account entry line; columns are variable ids (see getVariablesToBind). */
public class AccountingExportTemplateTxtCSV extends AccountingExportTemplate {

    /**
     * A template read without these fields keeps ";" as its separator and header set to false.
     */
    private String separator = ";";
    private boolean header;
    private List<String> columns;

    public String getSeparator() {
        return separator;
    }

    public void setSeparator(String pSeparator) {
        separator = pSeparator;
    }

    public boolean isHeader() {
        return header;
    }

    public void setHeader(boolean pHeader) {
        header = pHeader;
    }

    public List<String> getColumns() {
        return columns;
    }

    public void setColumns(List<String> pColumns) {
        columns = pColumns;
    }
}
