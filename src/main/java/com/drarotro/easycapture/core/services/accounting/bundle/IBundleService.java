/*
 * Declares the operations on account-entry bundles for one host: deleting entries or a whole
 * bundle, finding the current bundle or paging through bundles by buyer, financial period, ledger
 * and state, and exporting a bundle, then recording whether that export succeeded or failed.
 * Instances come from IBundleServiceFactory for a given HostContext.
 */
package com.drarotro.easycapture.core.services.accounting.bundle;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.accountingEnvironment.FinancialPeriod;
import com.drarotro.easycapture.core.accounting.accountingEnvironment.Ledger;
import com.drarotro.easycapture.core.accounting.bundle.AccountEntryBundle;
import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.accounting.exporter.ExportedBundle;

import java.util.List;

public interface IBundleService {

    boolean deleteAccountEntries(OBUser pUser, List<String> pIDs, Log.ACTION pAction, boolean pLog);

    boolean deleteBundle(OBUser pUser, AccountEntryBundle pBundle, boolean pDeleteEntries);

    AccountEntryBundle getCurrentBundles(String pBuyerID, FinancialPeriod pFinancialPeriod, Ledger pLedger);

    /**
     * The page size and page number arrive as strings. The result is an Iterable rather than a
     * List, so it does not promise a size.
     */
    Iterable<AccountEntryBundle> getBundles(HostContext pHostContext, String pBuyerID, String pLimit, String pPage, FinancialPeriod pFinancialPeriod,
                                            Ledger pLedger, AccountEntryBundle.STATE pState);

    /**
     * The result pairs the bundle with the STATE reported for the export. ExportedBundleFile is
     * the subtype that also carries a file.
     */
    ExportedBundle export(OBUser pUser, String pSessionID, AccountEntryBundle pBundle, int pNbStartPiece) throws OBException;

    boolean exportBundleSuccess(OBUser pUser, String pBundleID);

    boolean exportBundleFailed(OBUser pUser, String pBundleID);
}
