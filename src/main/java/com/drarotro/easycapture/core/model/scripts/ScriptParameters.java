package com.drarotro.easycapture.core.model.scripts;

import com.drarotro.easycapture.core.model.users.OBUser;

import java.util.HashMap;
import java.util.Map;

/** Values bound as variables of a script. */
public abstract class ScriptParameters {

    private OBUser user;

    public OBUser getUser() {
        return user;
    }

    public void setUser(OBUser pUser) {
        user = pUser;
    }

    /** The script variables: "user" plus those of the subclass. */
    public Map<String, Object> getBindings() {
        Map<String, Object> bindings = new HashMap<>();
        bindings.put("user", user);
        return bindings;
    }
}
