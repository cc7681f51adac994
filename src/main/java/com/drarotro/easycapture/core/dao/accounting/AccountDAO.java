/*
 * Looks up accounts in the "accounts" collection by buyer and account number, with one method for
 * personal accounts and one for every other type.
 */
package com.drarotro.easycapture.core.dao.accounting;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.accounts.Account;
import com.drarotro.easycapture.core.dao.ADao;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Filters;
import org.bson.conversions.Bson;

import java.util.regex.Pattern;

public class AccountDAO extends ADao<Account> {

    @Inject
    public AccountDAO(@Assisted HostContext pHostContext) {
        super(pHostContext, "accounts", Account.class);
    }

    /** pExactNumber false: the first account whose number starts with pAccountNumber. */
    public Account getPersonalAccountByAccountNumber(String pAccountNumber, String pBuyerID, boolean pExactNumber) {
        return findOne(Filters.and(filter(pAccountNumber, pBuyerID, pExactNumber), Filters.eq("type", Account.PERSONAL)));
    }

    public Account getAccountByAccountNumber(String pAccountNumber, String pBuyerID, boolean pExactNumber) {
        // $ne also matches documents that have no type field at all.
        return findOne(Filters.and(filter(pAccountNumber, pBuyerID, pExactNumber), Filters.ne("type", Account.PERSONAL)));
    }

    private static Bson filter(String pAccountNumber, String pBuyerID, boolean pExactNumber) {
        // The prefix search anchors with ^ and quotes the number, so characters such as . or +
        // match literally: "401" finds "40110" but not "14010". When several accounts share the
        // prefix, findOne applies no sort, so which one comes first is not fixed.
        return Filters.and(Filters.eq("buyerID", pBuyerID), pExactNumber ? Filters.eq("accountNumber", pAccountNumber)
                : Filters.regex("accountNumber", "^" + Pattern.quote(pAccountNumber)));
    }
}
