/*
 * Base class of ventilation grids, tagged by "@type" in the same way as the analytical breakdowns;
 * VentilateGridPercent is the only subtype listed.
 */
package com.drarotro.easycapture.core.accounting.analyticalBreakdown;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "@type")
@JsonSubTypes({@JsonSubTypes.Type(value = VentilateGridPercent.class, name = "VentilateGridPercent")})
public abstract class AVentilateGrid {

    // The "@type" value comes from this getter, so renaming a subclass changes what is written,
    // and @JsonSubTypes must be updated to match.
    @JsonProperty("@type")
    public String getType() {
        return getClass().getSimpleName();
    }
}
