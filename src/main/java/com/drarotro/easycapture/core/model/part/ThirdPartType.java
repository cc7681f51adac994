package com.drarotro.easycapture.core.model.part;

import com.drarotro.easycapture.core.model.AOBObject;

/** A kind of third part (supplier, customer...), collection "thirdPartTypes". */
public class ThirdPartType extends AOBObject {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String pName) {
        name = pName;
    }
}
