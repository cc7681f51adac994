/*
 * Reads and writes account entries in "accountEntries", and lists the ledgers and financial
 * periods that a buyer's entries refer to.
 */
package com.drarotro.easycapture.core.dao.accounting;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.accountingEnvironment.FinancialPeriod;
import com.drarotro.easycapture.core.accounting.accountingEnvironment.Ledger;
import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.dao.ADao;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Filters;

import java.util.Objects;
import java.util.stream.Collectors;

public class AccountEntryDAO extends ADao<AccountEntry> {

    @Inject
    public AccountEntryDAO(@Assisted HostContext pHostContext) {
        super(pHostContext, "accountEntries", AccountEntry.class);
    }

    public Iterable<Ledger> getAllLedgerExist(String pBuyerID) {
        // Loads every entry of the buyer and keeps one ledger per entry that has one, so the same
        // ledger can appear many times; nothing here removes duplicates.
        return find(Filters.eq("buyerID", pBuyerID)).stream().map(AccountEntry::getLedger).filter(Objects::nonNull).collect(Collectors.toList());
    }

    public Iterable<FinancialPeriod> getAllFinancialPeriodExist(String pBuyerID) {
        return find(Filters.eq("buyerID", pBuyerID)).stream().map(AccountEntry::getFinancialPeriod).filter(Objects::nonNull).collect(Collectors.toList());
    }
}
