/*
 * Export template whose output is described by a free-form script string.
 */
package com.drarotro.easycapture.core.accounting.template.export;

public class AccountingExportTemplateScript extends AccountingExportTemplate {

    private String script;

    public String getScript() {
        return script;
    }

    public void setScript(String pScript) {
        script = pScript;
    }
}
