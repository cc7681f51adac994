package com.drarotro.easycapture.core.model.scripts;

import com.drarotro.easycapture.core.model.users.OBUser;

import java.util.HashMap;
import java.util.Map;

/** Values bound as variables of a script: "user" plus those of the subclass. */
public abstract class ScriptParameters {

    private final Map<String, Object> bindings = new HashMap<>();

    public void setUser(OBUser pUser) {
        bindings.put("user", pUser);
    }

    public ScriptParameters put(String pName, Object pValue) {
        bindings.put(pName, pValue);
        return this;
    }

    public Map<String, Object> getBindings() {
        return bindings;
    }
}
