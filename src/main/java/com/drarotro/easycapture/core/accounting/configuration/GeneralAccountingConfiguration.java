/*
 * The general accounting settings, made up of a discount flag and column configurations for each
 * ledger type. It also checks whether a buyer's own settings match these.
 */
package com.drarotro.easycapture.core.accounting.configuration;

import com.drarotro.easycapture.core.model.AOBObject;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.fasterxml.jackson.databind.node.ObjectNode;
import play.libs.Json;

import java.util.List;

public class GeneralAccountingConfiguration extends AOBObject {

    private boolean applyDiscountRate;
    private List<AccountingTypeConfig> accountingTypeConfigs;

    /**
     * Named getApplyDiscountRate so the JSON name stays "applyDiscountRate".
     */
    public boolean getApplyDiscountRate() {
        return applyDiscountRate;
    }

    public void setApplyDiscountRate(boolean pApplyDiscountRate) {
        applyDiscountRate = pApplyDiscountRate;
    }

    public List<AccountingTypeConfig> getAccountingTypeConfigs() {
        return accountingTypeConfigs;
    }

    public void setAccountingTypeConfigs(List<AccountingTypeConfig> pAccountingTypeConfigs) {
        accountingTypeConfigs = pAccountingTypeConfigs;
    }

    /** A buyer without its own configuration follows the general one. */
    public boolean equalsWithBuyerConfig(Buyer pBuyer) {
        GeneralAccountingConfiguration other = pBuyer.getAccountingConfiguration();
        // Both sides are turned into JSON trees and compared in depth, so the order of lists
        // matters; a null buyer throws.
        return other == null || values(this).equals(values(other));
    }

    private static ObjectNode values(GeneralAccountingConfiguration pConfig) {
        ObjectNode node = (ObjectNode) Json.toJson(pConfig);
        // Removing "id" lets a buyer's copy with its own id still match, while every other
        // serialized property is still compared.
        node.remove("id");
        return node;
    }
}
