/*
 * Stored ledger kind made of a display name and a code. Both are plain strings with no validation.
 */
package com.drarotro.easycapture.core.model.accounting;

import com.drarotro.easycapture.core.model.AOBObject;

/** A kind of accounting ledger (purchases, sales...), collection "ledgerTypes". */
public class LedgerType extends AOBObject {
    private String name;
    private String code;

    public String getName() {
        return name;
    }

    public void setName(String pName) {
        name = pName;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String pCode) {
        code = pCode;
    }
}
