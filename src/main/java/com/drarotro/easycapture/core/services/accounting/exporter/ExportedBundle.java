/*
 * Holds a bundle together with the STATE reported as its export result, as returned by
 * IBundleService.export. Both values are fixed at construction.
 */
package com.drarotro.easycapture.core.services.accounting.exporter;

import com.drarotro.easycapture.core.accounting.bundle.AccountEntryBundle;

public class ExportedBundle {

    private final AccountEntryBundle bundle;
    private final AccountEntryBundle.STATE result;

    public ExportedBundle(AccountEntryBundle pBundle, AccountEntryBundle.STATE pResult) {
        bundle = pBundle;
        result = pResult;
    }

    public AccountEntryBundle getBundle() {
        return bundle;
    }

    public AccountEntryBundle.STATE getResult() {
        return result;
    }
}
