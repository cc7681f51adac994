/*
 * Script parameters for document export, binding the given accounting configuration under the
 * script variable name "configuration".
 */
package com.drarotro.easycapture.core.model.scripts;

import com.drarotro.easycapture.core.accounting.configuration.GeneralAccountingConfiguration;

public class DocumentExportScriptParameters extends ScriptParameters {

    public DocumentExportScriptParameters(GeneralAccountingConfiguration pConfiguration) {
        put("configuration", pConfiguration);
    }
}
