/*
 * Pairs a ledger type string with the columns to display for it; unknown JSON properties are
 * ignored.
 */
package com.drarotro.easycapture.core.accounting.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AccountingTypeConfig {

    private String ledgerType;
    /**
     * Null until set; the column list itself is one level down, inside ColumnsToDisplay.
     */
    private ColumnsToDisplay columnsToDisplay;

    public String getLedgerType() {
        return ledgerType;
    }

    public void setLedgerType(String pLedgerType) {
        ledgerType = pLedgerType;
    }

    public ColumnsToDisplay getColumnsToDisplay() {
        return columnsToDisplay;
    }

    public void setColumnsToDisplay(ColumnsToDisplay pColumnsToDisplay) {
        columnsToDisplay = pColumnsToDisplay;
    }
}
