/*
 * A ledger's code, name, type and label format, read from JSON with unknown properties ignored.
 */
package com.drarotro.easycapture.core.accounting.accountingEnvironment;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Ledger {

    private String code;
    private String name;
    private String ledgerType;
    private String labelFormat;

    public String getCode() {
        return code;
    }

    public void setCode(String pCode) {
        code = pCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String pName) {
        name = pName;
    }

    public String getLedgerType() {
        return ledgerType;
    }

    public void setLedgerType(String pLedgerType) {
        ledgerType = pLedgerType;
    }

    public String getLabelFormat() {
        return labelFormat;
    }

    public void setLabelFormat(String pLabelFormat) {
        labelFormat = pLabelFormat;
    }

    /**
     * labelFormat is not compared, so two ledgers that differ only in label format count as equal.
     * A null argument gives false, and a null field matches a null field.
     */
    public boolean isEqualsValues(Ledger pOther) {
        return pOther != null && Objects.equals(code, pOther.code) && Objects.equals(name, pOther.name) && Objects.equals(ledgerType, pOther.ledgerType);
    }
}
