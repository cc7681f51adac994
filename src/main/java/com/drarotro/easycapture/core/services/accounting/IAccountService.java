/*
 * Account operations: deletion, collective account upkeep, bulk edits, linking to third parts,
 * search with counting, and the lists of label and column variable names. Implementations receive
 * their host context from the matching factory.
 */
package com.drarotro.easycapture.core.services.accounting;

import com.drarotro.easycapture.core.accounting.accounts.Account;
import com.drarotro.easycapture.core.model.Autocomplete;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.users.OBUser;

import java.util.List;

public interface IAccountService {

    /**
     * Does nothing when the user may not access the buyer.
     */
    void deleteAccountsByBuyer(OBUser pUser, String pBuyerID);

    void deleteAccount(String pIdAccount);

    void refreshCollectiveAccount(String pBuyerID);

    Iterable<Account> getCollectiveAccounts(String pBuyerID);

    /** @return null when done, else the error message. */
    String editAccounts(OBUser pUser, List<Account> pAccounts, boolean pCreateNewSupliers, boolean pChangeAccountIfExist);

    /**
     * Returns null when the third part or the account is missing.
     */
    ThirdPart setPersonalAccountToThirdPart(String pThirdPartID, String pAccountID);

    long countAccounts(String pBuyerID, String pTextToSearch, Autocomplete.SearchMode pSearchMode, String pType);

    Iterable<Account> getAccounts(String pBuyerID, String pTextToSearch, int pNbMax, int pPage, Autocomplete.SearchMode pSearchMode, String pType, String pSortField);

    List<String> getLabelVariables(String pLedgerTypeID);

    List<String> getColumnVariables(String pDocTypeID);

    List<String> getAccountAdditionalInformationID();
}
