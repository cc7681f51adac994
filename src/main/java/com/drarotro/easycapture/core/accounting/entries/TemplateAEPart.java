/*
 * One part of an entry template, read from JSON with unknown properties ignored. It holds an
 * account number, whether the account is personal, a debit or credit meaning, an index id and a
 * label.
 */
package com.drarotro.easycapture.core.accounting.entries;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TemplateAEPart {

    private String accountNumber;
    private boolean personalAccount;
    /**
     * Null until set; takes DEBIT or CREDIT.
     */
    private Meaning meaning;
    private String indexID;
    private String label;

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String pAccountNumber) {
        accountNumber = pAccountNumber;
    }

    public boolean isPersonalAccount() {
        return personalAccount;
    }

    public void setPersonalAccount(boolean pPersonalAccount) {
        personalAccount = pPersonalAccount;
    }

    public Meaning getMeaning() {
        return meaning;
    }

    public void setMeaning(Meaning pMeaning) {
        meaning = pMeaning;
    }

    public String getIndexID() {
        return indexID;
    }

    public void setIndexID(String pIndexID) {
        indexID = pIndexID;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String pLabel) {
        label = pLabel;
    }
}
