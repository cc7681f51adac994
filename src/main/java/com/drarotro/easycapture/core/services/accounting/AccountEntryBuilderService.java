/*
 * Turns a captured document into one balanced, stored account entry. build gathers the document,
 * its index values as strings, the buyer and the third part into an AEBuilderParams.
 * generateAccountEntry then reads each template part's amount from those indexes and makes a debit
 * or credit line. For each line it calls getLabelFromFormat for the label and
 * autoApplyAnalyticalBreakdown for the analytic split. Finally it checks the balance in cents and
 * saves the entry. Every DAO and service is created on demand from the one HostContext.
 */
package com.drarotro.easycapture.core.services.accounting;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.accountingEnvironment.Ledger;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.*;
import com.drarotro.easycapture.core.accounting.entries.*;
import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryDAO;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.corporate.IBuyerServiceFactory;
import com.drarotro.easycapture.core.services.corporate.IThirdPartServiceFactory;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Filters;

import java.util.*;

public class AccountEntryBuilderService implements IAccountEntryBuilderService {

    private final HostContext hostContext;
    private final IBuyerServiceFactory buyerServiceFactory;
    private final IThirdPartServiceFactory thirdPartServiceFactory;
    private final IAnalyticalBreakDownServiceFactory breakDownServiceFactory;

    @Inject
    public AccountEntryBuilderService(@Assisted HostContext pHostContext, IBuyerServiceFactory pBuyerServiceFactory, IThirdPartServiceFactory pThirdPartServiceFactory,
                                      IAnalyticalBreakDownServiceFactory pBreakDownServiceFactory) {
        hostContext = pHostContext;
        buyerServiceFactory = pBuyerServiceFactory;
        thirdPartServiceFactory = pThirdPartServiceFactory;
        breakDownServiceFactory = pBreakDownServiceFactory;
    }

    @Override
    public AEBuilderParams build(String pIdDocument, FlatDocumentIndexes pFlatDoc, String pBuyerID, String pThirdPartID, String pParentTemplateID,
                                 List<TemplateAEPart> pTemplateAEParts, OBUser pUser) {
        // A document that is not found is allowed; every later use checks it for null.
        DocumentBean document = new DocumentBeanDao(hostContext).getById(pIdDocument);
        Map<String, String> indexes = new HashMap<>();
        // Indexes from the flat detection take priority over the stored document's indexes. Stored
        // values become strings, and null values stay null.
        if (pFlatDoc != null) {
            pFlatDoc.getIndexes().forEach(i -> indexes.put(i.getIndexID(), i.getValue()));
        } else if (document != null && document.getIndexes() != null) {
            document.getIndexes().forEach((k, v) -> indexes.put(k, Objects.toString(v, null)));
        }
        // An explicit buyer id wins; otherwise the document's own buyer is used, and null is
        // passed on when neither exists.
        String buyerID = pBuyerID == null && document != null && document.getBuyer() != null ? document.getBuyer().getIdString() : pBuyerID;
        return new AEBuilderParams(document, indexes, buyerServiceFactory.create(hostContext).getBuyerByID(buyerID),
                thirdPartServiceFactory.create(hostContext).getThirdPartById(pThirdPartID), pTemplateAEParts, pUser);
    }

    /** One stored entry (replacing the document's unexported ones), null when unbalanced; parts without amount give no line. */
    @Override
    public List<AccountEntry> generateAccountEntry(AEBuilderParams pParams) {
        // No entry is made, and nothing is deleted, when there is no buyer or the user may not
        // access it.
        if (pParams.buyer == null || !pParams.user.canAccessBuyer(pParams.buyer.getIdString())) {
            return null;
        }
        // Only the buyer's first ledger is used; without one, labels fall back to the default
        // format.
        Ledger ledger = pParams.buyer.getLedgers() == null || pParams.buyer.getLedgers().isEmpty() ? null : pParams.buyer.getLedgers().get(0);
        AccountEntry entry = new AccountEntry();
        entry.setLines(new ArrayList<>());
        // Signed sum in whole cents, kept as a long so that doubles like 0.1 + 0.2 cannot leave a
        // false imbalance.
        long balance = 0;
        for (TemplateAEPart part : pParams.templateAEParts) {
            // Spaces are dropped and a decimal comma becomes a dot, so "1 234,50" becomes
            // "1234.50". An absent index yields "", which counts as 0, so no line is made.
            String value = pParams.indexes.getOrDefault(part.getIndexID(), "").replaceAll("\\s", "").replace(',', '.');
            // Only an optional minus, digits and an optional decimal part are accepted. "1.234,50"
            // turns into "1.234.50", fails the match and counts as 0.
            double amount = value.matches("-?\\d+(\\.\\d+)?") ? Double.parseDouble(value) : 0;
            if (amount != 0) {
                AccountEntryLine line = new AccountEntryLine();
                line.setAccountNumber(part.getAccountNumber());
                line.setPersonalAccountNumber(part.isPersonalAccount() && pParams.thirdPart != null ? pParams.thirdPart.getPersonalAccount() : null);
                // A negative amount flips the side. A DEBIT part with -50 becomes a credit of 50,
                // and a non-DEBIT part with -50 becomes a debit of 50.
                boolean debit = (part.getMeaning() == Meaning.DEBIT) == amount > 0;
                line.setDebit(debit ? Math.abs(amount) : 0);
                line.setCredit(debit ? 0 : Math.abs(amount));
                // DEBIT parts add their cents and other parts subtract them. For example, debit
                // 120.00 (+12000), credit 100.00 (-10000) and credit 20.00 (-2000) sum to 0.
                balance += Math.round(amount * (part.getMeaning() == Meaning.DEBIT ? 100 : -100));
                // When the part has no label, the ledger format is filled with this part's value
                // as CURRENT_INDEX.
                line.setLabel(part.getLabel() != null ? part.getLabel() : getLabelFromFormat(pParams, ledger, part.getIndexID(), 1, false));
                // This must run after debit and credit are set, because the split is taken from
                // their sum.
                autoApplyAnalyticalBreakdown(pParams, line);
                entry.getLines().add(line);
            }
        }
        // The balance check runs before anything is deleted, so an unbalanced result leaves the
        // stored entries untouched.
        if (entry.getLines().isEmpty() || balance != 0) {
            return null;
        }
        entry.setBuyerID(pParams.buyer.getIdString());
        entry.setThirdPartID(pParams.thirdPart == null ? null : pParams.thirdPart.getIdString());
        entry.setLedger(ledger);
        // This date also selects the financial period below; without a document creation date it
        // is the current time.
        entry.setDate(pParams.document != null && pParams.document.getCreationDate() != null ? pParams.document.getCreationDate() : new Date());
        if (pParams.buyer.getFinancialPeriods() != null) {
            // The first period whose bounds hold the date, bounds included, is used; a null bound
            // is open. If no period matches, none is set.
            pParams.buyer.getFinancialPeriods().stream().filter(f -> (f.getStartDate() == null || !entry.getDate().before(f.getStartDate()))
                            && (f.getEndDate() == null || !entry.getDate().after(f.getEndDate())))
                    .findFirst().ifPresent(entry::setFinancialPeriod);
        }
        // No current index is passed here, so the entry label is the ledger format filled from the
        // document-wide variables.
        entry.setLabel(getLabelFromFormat(pParams, ledger, null, 1, false));
        AccountEntryDAO dao = new AccountEntryDAO(hostContext);
        if (pParams.document != null) {
            entry.setDocumentBeanId(pParams.document.getIdString());
            // Exported entries are kept. Without a document nothing is deleted, so each call adds
            // a new entry.
            dao.deleteMany(Filters.and(Filters.eq("documentBeanId", entry.getDocumentBeanId()), Filters.eq("exported", false)));
        }
        // A one-element list holding the object returned by save.
        return List.of(dao.save(entry));
    }

    /** Variables in braces: THIRDPART_NAME, LEDGER_CODE, CURRENT_INDEX or an index id. */
    @Override
    public String getLabelFromFormat(AEBuilderParams pParams, Ledger pLedger, String pCurrentIndexID, int pCurrentIndexIDUnit, boolean pIsDiscountRateGeneration) {
        // The indexes are copied so the built-in names never leak into the params. Because the
        // built-ins are put afterwards, they override any index with the same id.
        Map<String, String> variables = new HashMap<>(pParams.indexes);
        variables.put("THIRDPART_NAME", pParams.thirdPart == null ? null : pParams.thirdPart.getName());
        variables.put("LEDGER_CODE", pLedger == null ? null : pLedger.getCode());
        variables.put("CURRENT_INDEX", pParams.indexes.get(pCurrentIndexID));
        // Used when there is no ledger or the ledger has no format.
        String label = pLedger == null || pLedger.getLabelFormat() == null ? "{THIRDPART_NAME}" : pLedger.getLabelFormat();
        // Each known name is replaced everywhere, and a null value becomes "". Braces naming no
        // variable stay as literal text.
        for (Map.Entry<String, String> variable : variables.entrySet()) {
            label = label.replace("{" + variable.getKey() + "}", Objects.toString(variable.getValue(), ""));
        }
        // Trimming removes the spaces left by empty variables. For example, "{LEDGER_CODE}
        // {THIRDPART_NAME}" with code "AC" and no third part gives "AC".
        return label.trim();
    }

    /** Splits the amount over the sections of the plans whose ventilation class starts the account, by the grid's percents else evenly. */
    @Override
    public void autoApplyAnalyticalBreakdown(AEBuilderParams pParams, AccountEntryLine pLine) {
        // The breakdown is read again for every line.
        AAnalyticalBreakdown breakdown = pParams.buyer == null ? null : breakDownServiceFactory.create(hostContext).getAnalyticalBreakDownByBuyer(pParams.buyer.getIdString());
        List<Map<String, Object>> analytics = new ArrayList<>();
        // Only the AnalyticalBreakdown subtype carries plans. Any other stored type, or none,
        // leaves the line with an empty analytics list.
        for (AnalyticalPlan plan : breakdown instanceof AnalyticalBreakdown ? ((AnalyticalBreakdown) breakdown).getPlans() : List.<AnalyticalPlan>of()) {
            List<Section> sections = plan.getSections() == null ? List.of() : plan.getSections();
            // total stays fixed for the percent math, while rest shrinks as sections take their
            // share.
            long rest = Math.round((pLine.getDebit() + pLine.getCredit()) * 100), total = rest;
            // A plan with no ventilation class applies to every account; otherwise a non-matching
            // account gets no sections from that plan.
            for (int i = 0; i < sections.size() && (plan.getVentilationClass() == null || Objects.toString(pLine.getAccountNumber(), "").startsWith(plan.getVentilationClass())); i++) {
                String code = Objects.toString(sections.get(i).getCode(), "");
                // With a percent grid, a section code missing from it gets 0%; any other grid
                // splits evenly.
                double percent = plan.getVentilateGrid() instanceof VentilateGridPercent ? ((VentilateGridPercent) plan.getVentilateGrid()).getPercents().getOrDefault(code, 0d)
                        : 100d / sections.size();
                // The last section takes the remainder so the parts add up exactly. For example,
                // 100.00 over three even sections gives 3333, 3333 and 3334 cents, and with a
                // percent grid the last share ignores its own percent.
                long cents = i == sections.size() - 1 ? rest : Math.round(total * percent / 100);
                rest -= cents;
                // Map.of rejects nulls, which is why plan and section codes fall back to "".
                analytics.add(Map.of("planCode", Objects.toString(plan.getPlanCode(), ""), "sectionCode", code, "percent", percent, "amount", cents / 100d));
            }
        }
        // Replaces any analytics already on the line, including with an empty list.
        pLine.setAnalytics(analytics);
    }
}
