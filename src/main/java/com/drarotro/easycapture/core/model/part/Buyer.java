/*
 * Models a buyer company with its name and code, ledgers, financial periods, general accounting
 * configuration and additional information. The ledger and period setters replace null with an
 * empty list, and addLedger replaces a ledger of the same code, so code that walks these two lists
 * need not check for null. The additional information list is stored exactly as set and can become
 * null.
 */
package com.drarotro.easycapture.core.model.part;

import com.drarotro.easycapture.core.accounting.accountingEnvironment.FinancialPeriod;
import com.drarotro.easycapture.core.accounting.accountingEnvironment.Ledger;
import com.drarotro.easycapture.core.accounting.configuration.GeneralAccountingConfiguration;
import com.drarotro.easycapture.core.model.AOBObject;
import com.drarotro.easycapture.core.model.bean.AdditionalInformation;

import java.util.ArrayList;
import java.util.List;

/** A company documents are captured for (collection "buyers"). */
public class Buyer extends AOBObject {
    private String name;
    private String code;
    /**
     * The getters return these live lists, so changes made through them change the buyer.
     */
    private List<Ledger> ledgers = new ArrayList<>();
    private List<FinancialPeriod> financialPeriods = new ArrayList<>();
    private GeneralAccountingConfiguration accountingConfiguration;
    private List<AdditionalInformation> additionalInformations = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String pName) {
        name = pName;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String pCode) {
        code = pCode;
    }

    public List<Ledger> getLedgers() {
        return ledgers;
    }

    public void setLedgers(List<Ledger> pLedgers) {
        ledgers = pLedgers == null ? new ArrayList<>() : pLedgers;
    }

    /** Adds the ledger, replacing one with the same code. */
    public void addLedger(Ledger pLedger) {
        // Removes every ledger whose non-null code equals the new one, then appends it, so adding
        // code "401" twice leaves one ledger, the later, at the end; ledgers with a null code are
        // never removed.
        ledgers.removeIf(l -> l.getCode() != null && l.getCode().equals(pLedger.getCode()));
        ledgers.add(pLedger);
    }

    public List<FinancialPeriod> getFinancialPeriods() {
        return financialPeriods;
    }

    public void setFinancialPeriods(List<FinancialPeriod> pFinancialPeriods) {
        financialPeriods = pFinancialPeriods == null ? new ArrayList<>() : pFinancialPeriods;
    }

    public GeneralAccountingConfiguration getAccountingConfiguration() {
        return accountingConfiguration;
    }

    public void setAccountingConfiguration(GeneralAccountingConfiguration pAccountingConfiguration) {
        accountingConfiguration = pAccountingConfiguration;
    }

    public List<AdditionalInformation> getAdditionalInformations() {
        return additionalInformations;
    }

    public void setAdditionalInformations(List<AdditionalInformation> pAdditionalInformations) {
        additionalInformations = pAdditionalInformations;
    }
}
