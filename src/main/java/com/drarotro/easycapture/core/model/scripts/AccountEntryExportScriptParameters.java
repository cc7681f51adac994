package com.drarotro.easycapture.core.model.scripts;

import com.drarotro.easycapture.core.accounting.configuration.GeneralAccountingConfiguration;

import java.util.Map;

public class AccountEntryExportScriptParameters extends ScriptParameters {

    private final GeneralAccountingConfiguration configuration;

    public AccountEntryExportScriptParameters(GeneralAccountingConfiguration pConfiguration) {
        configuration = pConfiguration;
    }

    @Override
    public Map<String, Object> getBindings() {
        Map<String, Object> bindings = super.getBindings();
        bindings.put("configuration", configuration);
        return bindings;
    }
}
