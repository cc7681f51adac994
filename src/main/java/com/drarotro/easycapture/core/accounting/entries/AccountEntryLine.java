/*
 * One line of an account entry: general and personal account numbers, a label, debit and credit
 * amounts, an analytical split, and any further values keyed by column. When JSON is read,
 * properties with no matching field go through setValue into the values map. When JSON is written,
 * that map's entries appear as top-level properties next to the named ones.
 */
package com.drarotro.easycapture.core.accounting.entries;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountEntryLine {

    private String accountNumber;
    private String personalAccountNumber;
    private String label;
    private double debit;
    /**
     * Both amounts are plain doubles that default to 0.0, and nothing here stops a line from
     * having both.
     */
    private double credit;
    private List<Map<String, Object>> analytics;
    /**
     * Final and returned live by getValues, so callers change the extra values by editing the map;
     * a later value for the same key replaces the earlier one.
     */
    private final Map<String, Object> values = new HashMap<>();

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String pAccountNumber) {
        accountNumber = pAccountNumber;
    }

    public String getPersonalAccountNumber() {
        return personalAccountNumber;
    }

    public void setPersonalAccountNumber(String pPersonalAccountNumber) {
        personalAccountNumber = pPersonalAccountNumber;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String pLabel) {
        label = pLabel;
    }

    public double getDebit() {
        return debit;
    }

    public void setDebit(double pDebit) {
        debit = pDebit;
    }

    public double getCredit() {
        return credit;
    }

    public void setCredit(double pCredit) {
        credit = pCredit;
    }

    /** The analytical split: planCode, sectionCode, percent, amount. */
    public List<Map<String, Object>> getAnalytics() {
        return analytics;
    }

    public void setAnalytics(List<Map<String, Object>> pAnalytics) {
        analytics = pAnalytics;
    }

    /** The values under the accounting configuration's own column keys. */
    @JsonAnyGetter
    public Map<String, Object> getValues() {
        return values;
    }

    @JsonAnySetter
    public void setValue(String pKey, Object pValue) {
        values.put(pKey, pValue);
    }
}
