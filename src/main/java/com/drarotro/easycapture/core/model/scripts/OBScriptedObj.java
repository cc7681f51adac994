/*
 * Holds a named JavaScript source and a list of gateway ids, read and written through plain
 * getters and setters.
 */
package com.drarotro.easycapture.core.model.scripts;

import java.util.List;

/** A named piece of JavaScript, with the gateways it is meant for. */
public class OBScriptedObj {

    private String name;
    private String script;
    private List<String> idGateway;

    public OBScriptedObj() {
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to that list show here;
     * idGateway is null when built by the empty constructor.
     */
    public OBScriptedObj(String pName, String pScript, List<String> pIdGateway) {
        name = pName;
        script = pScript;
        idGateway = pIdGateway;
    }

    public String getName() {
        return name;
    }

    public void setName(String pName) {
        name = pName;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String pScript) {
        script = pScript;
    }

    public List<String> getIdGateway() {
        return idGateway;
    }

    public void setIdGateway(List<String> pIdGateway) {
        idGateway = pIdGateway;
    }
}
