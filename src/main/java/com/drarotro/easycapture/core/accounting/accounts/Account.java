/*
 * A buyer's account record holding its number, label and type, the collective account and third
 * party it may point to, and free-form extra values. The type is a plain string: GENERAL, PERSONAL
 * and COLLECTIVE are the values named here, and GENERAL is the default.
 */
package com.drarotro.easycapture.core.accounting.accounts;

import com.drarotro.easycapture.core.model.AOBObject;

import java.util.Map;

public class Account extends AOBObject {

    public static final String GENERAL = "GENERAL";
    public static final String PERSONAL = "PERSONAL";
    public static final String COLLECTIVE = "COLLECTIVE";

    private String buyerID;
    private String accountNumber;
    private String label;
    /**
     * setType accepts any string; nothing limits it to the three constants.
     */
    private String type = GENERAL;
    private String collectiveAccountNumber;
    private String thirdPartID;
    /**
     * Null until set; the keys and values are whatever the caller stores.
     */
    private Map<String, String> additionalInformations;

    public String getBuyerID() {
        return buyerID;
    }

    public void setBuyerID(String pBuyerID) {
        buyerID = pBuyerID;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String pAccountNumber) {
        accountNumber = pAccountNumber;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String pLabel) {
        label = pLabel;
    }

    public String getType() {
        return type;
    }

    public void setType(String pType) {
        type = pType;
    }

    public String getCollectiveAccountNumber() {
        return collectiveAccountNumber;
    }

    public void setCollectiveAccountNumber(String pCollectiveAccountNumber) {
        collectiveAccountNumber = pCollectiveAccountNumber;
    }

    public String getThirdPartID() {
        return thirdPartID;
    }

    public void setThirdPartID(String pThirdPartID) {
        thirdPartID = pThirdPartID;
    }

    public Map<String, String> getAdditionalInformations() {
        return additionalInformations;
    }

    public void setAdditionalInformations(Map<String, String> pAdditionalInformations) {
        additionalInformations = pAdditionalInformations;
    }
}
