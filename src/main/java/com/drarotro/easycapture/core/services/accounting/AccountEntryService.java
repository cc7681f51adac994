/*
 * Counts account entries not yet exported. For one buyer it asks the database for a count; for all
 * buyers it loads every unexported entry and tallies them by buyer id.
 */
package com.drarotro.easycapture.core.services.accounting;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryDAO;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Filters;
import org.bson.types.ObjectId;

import java.util.Map;
import java.util.TreeMap;

public class AccountEntryService implements IAccountEntryService {

    private final AccountEntryDAO dao;

    @Inject
    public AccountEntryService(@Assisted HostContext pHostContext) {
        dao = new AccountEntryDAO(pHostContext);
    }

    @Override
    public long getNbUnexportedEntriesByBuyer(ObjectId pBuyerID) {
        // Buyer ids are stored as hex strings, so the ObjectId is converted before matching.
        return dao.count(Filters.and(Filters.eq("buyerID", pBuyerID.toHexString()), Filters.eq("exported", false)));
    }

    @Override
    public Map<String, Long> getNbUnexportedEntriesSortByBuyer() {
        // A TreeMap keeps buyer ids sorted. Entries without a buyer are skipped, and buyers with
        // no pending entries are absent rather than mapped to 0.
        Map<String, Long> result = new TreeMap<>();
        for (AccountEntry entry : dao.find(Filters.eq("exported", false))) {
            if (entry.getBuyerID() != null) {
                result.merge(entry.getBuyerID(), 1L, Long::sum);
            }
        }
        return result;
    }
}
