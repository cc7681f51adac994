/*
 * Manages accounts stored through AccountDAO. It covers deleting accounts, creating the collective
 * accounts that personal accounts point to, bulk edits that can merge into existing records and
 * create suppliers, linking an account to a third part, and filtered, paged search. It also lists
 * the variable names a label format may use: fixed built-ins plus the index ids of the generic
 * accounting templates. Buyer access is checked only in deleteAccountsByBuyer and editAccounts.
 */
package com.drarotro.easycapture.core.services.accounting;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.accounts.Account;
import com.drarotro.easycapture.core.business.document.builder.SimpleDocIndexExtractor;
import com.drarotro.easycapture.core.dao.accounting.AccountDAO;
import com.drarotro.easycapture.core.model.Autocomplete;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.corporate.IThirdPartService;
import com.drarotro.easycapture.core.services.corporate.IThirdPartServiceFactory;
import com.drarotro.easycapture.core.template.DocumentTypeDao;
import com.drarotro.easycapture.core.template.ITemplateLoaderFactory;
import com.drarotro.easycapture.core.template.Template;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;
import org.bson.Document;
import org.bson.conversions.Bson;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** "_" means "not given" for the search arguments; nbMax <= 0 means no limit. */
public class AccountService implements IAccountService {

    /**
     * Sentinel read by given and by the sort choice in getAccounts.
     */
    private static final String NONE = "_";

    private final HostContext hostContext;
    private final AccountDAO dao;
    private final IThirdPartServiceFactory thirdPartServiceFactory;
    private final ITemplateLoaderFactory templateLoaderFactory;

    @Inject
    public AccountService(@Assisted HostContext pHostContext, IThirdPartServiceFactory pThirdPartServiceFactory, ITemplateLoaderFactory pTemplateLoaderFactory) {
        hostContext = pHostContext;
        dao = new AccountDAO(pHostContext);
        thirdPartServiceFactory = pThirdPartServiceFactory;
        templateLoaderFactory = pTemplateLoaderFactory;
    }

    @Override
    public void deleteAccountsByBuyer(OBUser pUser, String pBuyerID) {
        // Does nothing, and reports nothing, when the user may not access the buyer.
        if (pUser.canAccessBuyer(pBuyerID)) {
            dao.deleteMany(Filters.eq("buyerID", pBuyerID));
        }
    }

    @Override
    public void deleteAccount(String pIdAccount) {
        // An unknown id throws instead of being ignored.
        Account account = dao.getById(pIdAccount);
        if (account == null) {
            throw new IllegalArgumentException("No account " + pIdAccount);
        }
        dao.delete(account.getId());
    }

    /** Creates the collective accounts the buyer's personal accounts refer to and that do not exist yet. */
    @Override
    public void refreshCollectiveAccount(String pBuyerID) {
        // The TreeSet removes duplicates and sorts, so each referenced collective number is
        // handled once, in order.
        TreeSet<String> numbers = dao.find(Filters.and(Filters.eq("buyerID", pBuyerID), Filters.eq("type", Account.PERSONAL))).stream()
                .map(Account::getCollectiveAccountNumber).filter(n -> n != null && !n.isEmpty()).collect(Collectors.toCollection(TreeSet::new));
        for (String number : numbers) {
            Bson filter = Filters.and(Filters.eq("buyerID", pBuyerID), Filters.eq("accountNumber", number));
            // Existing collective accounts are left as they are, so repeated calls create nothing
            // new.
            if (dao.findOne(Filters.and(filter, Filters.eq("type", Account.COLLECTIVE))) == null) {
                // The label is copied from a general account with the same number, else set to the
                // number. For example, personal accounts pointing to "401" with general "401"
                // labelled "Suppliers" yield collective "401", "Suppliers".
                Account general = dao.findOne(Filters.and(filter, Filters.eq("type", Account.GENERAL)));
                Account collective = new Account();
                collective.setBuyerID(pBuyerID);
                collective.setAccountNumber(number);
                collective.setLabel(general != null ? general.getLabel() : number);
                collective.setType(Account.COLLECTIVE);
                dao.save(collective);
            }
        }
    }

    @Override
    public Iterable<Account> getCollectiveAccounts(String pBuyerID) {
        // Skip 0 and limit 0, the same values getAccounts passes when no limit is asked.
        return dao.find(Filters.and(Filters.eq("buyerID", pBuyerID), Filters.eq("type", Account.COLLECTIVE)), Sorts.ascending("accountNumber"), 0, 0);
    }

    @Override
    public String editAccounts(OBUser pUser, List<Account> pAccounts, boolean pCreateNewSupliers, boolean pChangeAccountIfExist) {
        // Every account is validated before any is saved, so one bad account stops the whole call;
        // the message names the first failure.
        for (Account account : pAccounts) {
            if (account.getAccountNumber() == null || account.getAccountNumber().isEmpty() || account.getBuyerID() == null) {
                return "Account without number or buyer";
            }
            if (!pUser.canAccessBuyer(account.getBuyerID())) {
                return "Buyer not allowed: " + account.getBuyerID();
            }
        }
        for (Account account : pAccounts) {
            // The default type is written onto the caller's own object.
            if (account.getType() == null) {
                account.setType(Account.GENERAL);
            }
            // Accounts are identified by buyer, number and type together.
            Account existing = dao.findOne(Filters.and(Filters.eq("buyerID", account.getBuyerID()),
                    Filters.eq("accountNumber", account.getAccountNumber()), Filters.eq("type", account.getType())));
            // An account without an id that matches a stored record counts as a duplicate. It is
            // skipped unless changes are allowed; otherwise it takes the stored id, so save
            // overwrites that record and keeps the stored third part when none is given.
            if (existing != null && !existing.getId().equals(account.getId())) {
                if (!pChangeAccountIfExist) {
                    continue;
                }
                account.setId(existing.getId());
                if (account.getThirdPartID() == null) {
                    account.setThirdPartID(existing.getThirdPartID());
                }
            }
            // This runs after the merge, so a third part inherited from the existing record
            // prevents creating a new supplier.
            if (pCreateNewSupliers && Account.PERSONAL.equals(account.getType()) && account.getThirdPartID() == null) {
                try {
                    ThirdPart thirdPart = new ThirdPart();
                    thirdPart.setName(account.getLabel() != null ? account.getLabel() : account.getAccountNumber());
                    thirdPart.setBuyerID(account.getBuyerID());
                    thirdPart.setPersonalAccount(account.getAccountNumber());
                    account.setThirdPartID(thirdPartServiceFactory.create(hostContext).addThirdPart(thirdPart).getIdString());
                } catch (Exception e) {
                    // Returns at the first failure; accounts earlier in the list have already been
                    // saved.
                    return "Cannot create supplier for account " + account.getAccountNumber() + ": " + e.getMessage();
                }
            }
            dao.save(account);
        }
        return null;
    }

    @Override
    public ThirdPart setPersonalAccountToThirdPart(String pThirdPartID, String pAccountID) {
        // If either the third part or the account is missing, null is returned and nothing
        // changes.
        IThirdPartService thirdPartService = thirdPartServiceFactory.create(hostContext);
        ThirdPart thirdPart = thirdPartService.getThirdPartById(pThirdPartID);
        Account account = dao.getById(pAccountID);
        if (thirdPart == null || account == null) {
            return null;
        }
        // The account is saved as PERSONAL before the third part is updated, and the result of
        // addThirdPart is returned.
        account.setThirdPartID(pThirdPartID);
        account.setType(Account.PERSONAL);
        dao.save(account);
        thirdPart.setPersonalAccount(account.getAccountNumber());
        return thirdPartService.addThirdPart(thirdPart);
    }

    @Override
    public long countAccounts(String pBuyerID, String pTextToSearch, Autocomplete.SearchMode pSearchMode, String pType) {
        return dao.count(filter(pBuyerID, pTextToSearch, pSearchMode, pType));
    }

    @Override
    public Iterable<Account> getAccounts(String pBuyerID, String pTextToSearch, int pNbMax, int pPage, Autocomplete.SearchMode pSearchMode, String pType, String pSortField) {
        // Pages count from 0. nbMax 20 with page 2 skips 40, while a negative nbMax gives limit 0
        // and skip 0 on every page.
        int limit = Math.max(pNbMax, 0);
        String sort = pSortField == null || NONE.equals(pSortField) ? "accountNumber" : pSortField;
        return dao.find(filter(pBuyerID, pTextToSearch, pSearchMode, pType), Sorts.ascending(sort), limit * Math.max(pPage, 0), limit);
    }

    /**
     * Combines the given criteria with AND; when none is given, an empty Document matches every
     * account.
     */
    private static Bson filter(String pBuyerID, String pTextToSearch, Autocomplete.SearchMode pSearchMode, String pType) {
        List<Bson> filters = new ArrayList<>();
        if (given(pBuyerID)) {
            filters.add(Filters.eq("buyerID", pBuyerID));
        }
        if (given(pType)) {
            filters.add(Filters.eq("type", pType));
        }
        if (given(pTextToSearch)) {
            // The text is quoted, so it matches literally and case-insensitively against the
            // number or the label. START_WITH anchors it, so "40" matches "401" but not "1400";
            // other modes match anywhere.
            Pattern pattern = Pattern.compile((pSearchMode == Autocomplete.SearchMode.START_WITH ? "^" : "") + Pattern.quote(pTextToSearch), Pattern.CASE_INSENSITIVE);
            filters.add(Filters.or(Filters.regex("accountNumber", pattern), Filters.regex("label", pattern)));
        }
        return filters.isEmpty() ? new Document() : Filters.and(filters);
    }

    private static boolean given(String pValue) {
        return pValue != null && !pValue.isEmpty() && !NONE.equals(pValue);
    }

    @Override
    public List<String> getLabelVariables(String pLedgerTypeID) {
        // The built-ins come first, followed by the column variables of each document type with
        // this ledger type. Duplicates are dropped and the first-seen order is kept.
        List<String> result = new ArrayList<>(List.of("THIRDPART_NAME", "LEDGER_CODE", "CURRENT_INDEX"));
        new DocumentTypeDao(hostContext).find(Filters.eq("ledgerType", pLedgerTypeID))
                .forEach(t -> getColumnVariables(t.getIdString()).stream().filter(v -> !result.contains(v)).forEach(result::add));
        return result;
    }

    /** Ids of the indexes of the generic accounting templates of the document type. */
    @Override
    public List<String> getColumnVariables(String pDocTypeID) {
        List<String> result = new ArrayList<>();
        try {
            // Objects.equals lets a null type id match templates that have no document type.
            for (Template template : templateLoaderFactory.create(hostContext).getAllGenericAccountingTemplate()) {
                if (Objects.equals(pDocTypeID, template.getDocumentType())) {
                    for (SimpleDocIndexExtractor extractor : template.getAllSimpleDocIndexExtractorWithoutArticles()) {
                        if (extractor != null && extractor.getId() != null && !result.contains(extractor.getId())) {
                            result.add(extractor.getId());
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while loading or reading the templates is rethrown with the document
            // type id attached.
            throw new IllegalStateException("Cannot load the templates of " + pDocTypeID, e);
        }
        return result;
    }

    @Override
    public List<String> getAccountAdditionalInformationID() {
        TreeSet<String> ids = new TreeSet<>();
        // Reads the accounts of every buyer and returns the union of their extra-information keys,
        // sorted.
        dao.getAll().stream().map(Account::getAdditionalInformations).filter(Objects::nonNull).forEach(m -> ids.addAll(m.keySet()));
        return new ArrayList<>(ids);
    }
}
