/*
 * Jackson-bound bean for a named account entry template, holding a Ledger and an ordered list of
 * TemplateAEPart parts.
 */
package com.drarotro.easycapture.core.accounting.entries;

import com.drarotro.easycapture.core.accounting.accountingEnvironment.Ledger;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * With ignoreUnknown, JSON that carries extra fields still deserializes into this bean instead of
 * failing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TemplateAccountEntry {

    private String name;
    private Ledger ledger;
    private List<TemplateAEPart> templateAEParts;

    public String getName() {
        return name;
    }

    public void setName(String pName) {
        name = pName;
    }

    public Ledger getLedger() {
        return ledger;
    }

    public void setLedger(Ledger pLedger) {
        ledger = pLedger;
    }

    public List<TemplateAEPart> getTemplateAEParts() {
        return templateAEParts;
    }

    public void setTemplateAEParts(List<TemplateAEPart> pTemplateAEParts) {
        templateAEParts = pTemplateAEParts;
    }
}
