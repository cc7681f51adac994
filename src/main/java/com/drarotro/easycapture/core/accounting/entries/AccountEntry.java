/*
 * One accounting entry for a buyer. It holds the document and bundle it refers to by id, its third
 * party, ledger, financial period, date, piece number and label, its lines, and two export flags.
 * The ledger and period are stored as whole objects, not ids. Only getters and setters are
 * defined, so keeping the lines, flags and bundle consistent is left to callers.
 */
package com.drarotro.easycapture.core.accounting.entries;

import com.drarotro.easycapture.core.accounting.accountingEnvironment.FinancialPeriod;
import com.drarotro.easycapture.core.accounting.accountingEnvironment.Ledger;
import com.drarotro.easycapture.core.model.AOBObject;

import java.util.Date;
import java.util.List;

public class AccountEntry extends AOBObject {

    private String buyerID;
    private String thirdPartID;
    private String documentBeanId;
    /**
     * Stored as an id only. AccountEntryBundle also keeps entries in its own list, and nothing
     * here keeps the two in step.
     */
    private String bundleID;
    private Ledger ledger;
    private FinancialPeriod financialPeriod;
    private Date date;
    private String pieceNumber;
    private String label;
    /**
     * Starts true while exported starts false; the two flags are independent and each changes only
     * through its own setter.
     */
    private boolean export = true;
    private boolean exported;
    /**
     * Null until set, unlike the bundle's entry list, which starts empty.
     */
    private List<AccountEntryLine> lines;

    public String getBuyerID() {
        return buyerID;
    }

    public void setBuyerID(String pBuyerID) {
        buyerID = pBuyerID;
    }

    public String getThirdPartID() {
        return thirdPartID;
    }

    public void setThirdPartID(String pThirdPartID) {
        thirdPartID = pThirdPartID;
    }

    public String getDocumentBeanId() {
        return documentBeanId;
    }

    public void setDocumentBeanId(String pDocumentBeanId) {
        documentBeanId = pDocumentBeanId;
    }

    public String getBundleID() {
        return bundleID;
    }

    public void setBundleID(String pBundleID) {
        bundleID = pBundleID;
    }

    public Ledger getLedger() {
        return ledger;
    }

    public void setLedger(Ledger pLedger) {
        ledger = pLedger;
    }

    public FinancialPeriod getFinancialPeriod() {
        return financialPeriod;
    }

    public void setFinancialPeriod(FinancialPeriod pFinancialPeriod) {
        financialPeriod = pFinancialPeriod;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date pDate) {
        date = pDate;
    }

    public String getPieceNumber() {
        return pieceNumber;
    }

    public void setPieceNumber(String pPieceNumber) {
        pieceNumber = pPieceNumber;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String pLabel) {
        label = pLabel;
    }

    public boolean isExport() {
        return export;
    }

    public void setExport(boolean pExport) {
        export = pExport;
    }

    public boolean isExported() {
        return exported;
    }

    public void setExported(boolean pExported) {
        exported = pExported;
    }

    public List<AccountEntryLine> getLines() {
        return lines;
    }

    public void setLines(List<AccountEntryLine> pLines) {
        lines = pLines;
    }
}
