/*
 * Base class of stored analytical breakdowns, tagged for Jackson by an "@type" property that holds
 * the simple class name.
 */
package com.drarotro.easycapture.core.accounting.analyticalBreakdown;

import com.drarotro.easycapture.core.model.AOBObject;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "@type")
@JsonSubTypes({@JsonSubTypes.Type(value = AnalyticalBreakdown.class, name = "AnalyticalBreakdown")})
public abstract class AAnalyticalBreakdown extends AOBObject {

    private String buyerID;

    // Writes the simple class name as "@type", so a new subclass must be listed in @JsonSubTypes
    // under that same name or it can't be read back.
    @JsonProperty("@type")
    public String getType() {
        return getClass().getSimpleName();
    }

    public String getBuyerID() {
        return buyerID;
    }

    public void setBuyerID(String pBuyerID) {
        buyerID = pBuyerID;
    }
}
