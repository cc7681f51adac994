/*
 * Stores account entry bundles without their entries and rebuilds each bundle on read by querying
 * the entries whose bundleID equals the bundle's id string.
 */
package com.drarotro.easycapture.core.dao.accounting;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.bundle.AccountEntryBundle;
import com.drarotro.easycapture.core.dao.ADao;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Filters;
import org.bson.Document;

/** Bundles are stored without their entries; entries point to their bundle (AccountEntry.bundleID). */
public class AccountEntryBundleDAO extends ADao<AccountEntryBundle> {

    @Inject
    public AccountEntryBundleDAO(@Assisted HostContext pHostContext) {
        super(pHostContext, "accountEntryBundles", AccountEntryBundle.class);
    }

    public AccountEntryBundle getByID(String pID) {
        return getById(pID);
    }

    @Override
    protected Document toDocument(AccountEntryBundle pObject) {
        Document document = super.toDocument(pObject);
        // Because of this removal, saving a bundle leaves the accountEntries collection untouched.
        document.remove("listAccountEntries");
        return document;
    }

    @Override
    protected AccountEntryBundle fromDocument(Document pDocument) {
        AccountEntryBundle bundle = super.fromDocument(pDocument);
        // Each bundle read runs one more query, so a find over n bundles makes n+1 queries. The
        // AccountEntryDAO here is built directly, not through its factory.
        bundle.setListAccountEntries(new AccountEntryDAO(hostContext).find(Filters.eq("bundleID", bundle.getIdString())));
        return bundle;
    }
}
