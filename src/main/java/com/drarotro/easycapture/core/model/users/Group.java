/*
 * A named rights holder; OBUser's checks grant members its page rights and buyers.
 */
package com.drarotro.easycapture.core.model.users;

public class Group extends ARightsHolder {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String pName) {
        name = pName;
    }
}
