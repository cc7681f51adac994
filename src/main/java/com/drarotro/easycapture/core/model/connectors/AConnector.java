/*
 * Base of the named, switchable connectors, read and written as JSON with the subtype chosen by an
 * "@type" property.
 */
package com.drarotro.easycapture.core.model.connectors;

import com.drarotro.easycapture.core.model.AOBObject;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "@type")
@JsonSubTypes({@JsonSubTypes.Type(value = HttpConnector.class, name = "HttpConnector")})
public abstract class AConnector extends AOBObject {

    private String name;
    private boolean active;

    /** The type id, written by a getter so that lists (erased element types) carry it too. */
    @JsonProperty("@type")
    public String getType() {
        // Uses the simple class name, so it matches the registered subtype name. Renaming the
        // subclass changes the stored type id.
        return getClass().getSimpleName();
    }

    public String getName() {
        return name;
    }

    public void setName(String pName) {
        name = pName;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean pActive) {
        active = pActive;
    }
}
