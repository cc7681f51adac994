/*
 * One display column with a key, a title and a system flag, read from JSON with unknown properties
 * ignored.
 */
package com.drarotro.easycapture.core.accounting.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ColumnToDisplay {

    private String key;
    private String title;
    private boolean isSystem;

    public String getKey() {
        return key;
    }

    public void setKey(String pKey) {
        key = pKey;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String pTitle) {
        title = pTitle;
    }

    /**
     * Named getIsSystem so that Jackson uses the property name "isSystem"; a getter named
     * isSystem() would map it to "system" instead.
     */
    public boolean getIsSystem() {
        return isSystem;
    }

    public void setIsSystem(boolean pIsSystem) {
        isSystem = pIsSystem;
    }
}
