/*
 * Immutable description of a variable offered to export templates: its id, a display label, the id
 * it binds to and the CONTEXT_VARIABLE it belongs to.
 */
package com.drarotro.easycapture.core.accounting.template.export;

public class ExportVariableModel {

    /**
     * These are the nine kinds of object a variable can be attached to.
     */
    public enum CONTEXT_VARIABLE {
        BUYER, THIRDPART, BUNDLE, ENTRY, DOCUMENT, FINANCIALPERIOD, LEDGER, ACCOUNT, ANALYTICALBREAKDOWN
    }

    private final String idVariable;
    private final String label;
    private final String idToBind;
    private final CONTEXT_VARIABLE context;

    public ExportVariableModel(String pIdVariable, String pLabel, String pIdToBind, CONTEXT_VARIABLE pContext) {
        idVariable = pIdVariable;
        label = pLabel;
        idToBind = pIdToBind;
        context = pContext;
    }

    public String getIdVariable() {
        return idVariable;
    }

    public String getLabel() {
        return label;
    }

    public String getIdToBind() {
        return idToBind;
    }

    public CONTEXT_VARIABLE getContext() {
        return context;
    }
}
