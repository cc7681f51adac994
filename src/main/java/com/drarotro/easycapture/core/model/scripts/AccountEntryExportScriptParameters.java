/*
 * Script parameters for account entry export: the constructor binds the accounting configuration
 * under the name "configuration", beside any "user" that setUser adds.
 */
package com.drarotro.easycapture.core.model.scripts;

import com.drarotro.easycapture.core.accounting.configuration.GeneralAccountingConfiguration;

public class AccountEntryExportScriptParameters extends ScriptParameters {

    public AccountEntryExportScriptParameters(GeneralAccountingConfiguration pConfiguration) {
        put("configuration", pConfiguration);
    }
}
