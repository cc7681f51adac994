/*
 * Models a third party of one buyer, linked by buyerID and typed by partType, with free
 * string-to-string values, a personal account id, template account entries and two flags.
 * setValues turns null into an empty map while updateValues merges into the current one, so the
 * values map is never null. The template entry list has no initializer and stays null until set.
 */
package com.drarotro.easycapture.core.model.part;

import com.drarotro.easycapture.core.accounting.entries.TemplateAccountEntry;
import com.drarotro.easycapture.core.model.AOBObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A supplier, customer... of a buyer (collection "thirdParts"). */
public class ThirdPart extends AOBObject {
    private String name;
    private String buyerID;
    private String partType;
    private Map<String, String> values = new HashMap<>();
    private String personalAccount;
    private List<TemplateAccountEntry> templateAccountEntry;
    /**
     * Both flags default to false when never set.
     */
    private boolean discountRateGeneration;
    private boolean deleted;

    public String getName() {
        return name;
    }

    public void setName(String pName) {
        name = pName;
    }

    public String getBuyerID() {
        return buyerID;
    }

    public void setBuyerID(String pBuyerID) {
        buyerID = pBuyerID;
    }

    /** Id of the ThirdPartType. */
    public String getPartType() {
        return partType;
    }

    public void setPartType(String pPartType) {
        partType = pPartType;
    }

    public Map<String, String> getValues() {
        return values;
    }

    public void setValues(Map<String, String> pValues) {
        values = pValues == null ? new HashMap<>() : pValues;
    }

    /**
     * Copies every entry of pValues over the current map: with {a=1,b=2} and pValues {b=3,c=4} the
     * result is {a=1,b=3,c=4}; a null argument leaves the map unchanged.
     */
    public void updateValues(Map<String, String> pValues) {
        if (pValues != null) {
            values.putAll(pValues);
        }
    }

    /** Id of the personal account. */
    public String getPersonalAccount() {
        return personalAccount;
    }

    public void setPersonalAccount(String pPersonalAccount) {
        personalAccount = pPersonalAccount;
    }

    public List<TemplateAccountEntry> getTemplateAccountEntry() {
        return templateAccountEntry;
    }

    public void setTemplateAccountEntry(List<TemplateAccountEntry> pTemplateAccountEntry) {
        templateAccountEntry = pTemplateAccountEntry;
    }

    public boolean isDiscountRateGeneration() {
        return discountRateGeneration;
    }

    public void setDiscountRateGeneration(boolean pDiscountRateGeneration) {
        discountRateGeneration = pDiscountRateGeneration;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean pDeleted) {
        deleted = pDeleted;
    }
}
