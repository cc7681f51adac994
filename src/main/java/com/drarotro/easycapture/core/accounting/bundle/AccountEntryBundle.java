/*
 * A stored batch of one buyer's account entries for one financial period and ledger, with an
 * export state and creation and export dates. The entries are held inside the bundle itself. The
 * state starts at EMPTY and changes only through setState, and nothing here links it to the list's
 * contents or to the export date.
 */
package com.drarotro.easycapture.core.accounting.bundle;

import com.drarotro.easycapture.core.accounting.accountingEnvironment.FinancialPeriod;
import com.drarotro.easycapture.core.accounting.accountingEnvironment.Ledger;
import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.model.AOBObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AccountEntryBundle extends AOBObject {

    public enum STATE {
        EMPTY, NOT_EXPORTED, EXPORTED
    }

    private String buyerID;
    private FinancialPeriod financialPeriod;
    private Ledger ledger;
    /**
     * Never worked out here from the entries or the dates; it holds whatever value was last set.
     */
    private STATE state = STATE.EMPTY;
    private Date creationDate;
    /**
     * Null until set.
     */
    private Date exportDate;
    /**
     * Starts as an empty list, not null; the setter replaces the list object itself.
     */
    private List<AccountEntry> listAccountEntries = new ArrayList<>();

    public String getBuyerID() {
        return buyerID;
    }

    public void setBuyerID(String pBuyerID) {
        buyerID = pBuyerID;
    }

    public FinancialPeriod getFinancialPeriod() {
        return financialPeriod;
    }

    public void setFinancialPeriod(FinancialPeriod pFinancialPeriod) {
        financialPeriod = pFinancialPeriod;
    }

    public Ledger getLedger() {
        return ledger;
    }

    public void setLedger(Ledger pLedger) {
        ledger = pLedger;
    }

    public STATE getState() {
        return state;
    }

    public void setState(STATE pState) {
        state = pState;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date pCreationDate) {
        creationDate = pCreationDate;
    }

    public Date getExportDate() {
        return exportDate;
    }

    public void setExportDate(Date pExportDate) {
        exportDate = pExportDate;
    }

    public List<AccountEntry> getListAccountEntries() {
        return listAccountEntries;
    }

    public void setListAccountEntries(List<AccountEntry> pListAccountEntries) {
        listAccountEntries = pListAccountEntries;
    }
}
