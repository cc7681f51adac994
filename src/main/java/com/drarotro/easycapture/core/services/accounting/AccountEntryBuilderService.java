package com.drarotro.easycapture.core.services.accounting;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.accountingEnvironment.Ledger;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.AAnalyticalBreakdown;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.AnalyticalBreakdown;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.AnalyticalPlan;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.Section;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.VentilateGridPercent;
import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.accounting.entries.AccountEntryLine;
import com.drarotro.easycapture.core.accounting.entries.Meaning;
import com.drarotro.easycapture.core.accounting.entries.TemplateAEPart;
import com.drarotro.easycapture.core.accounting.entries.TemplateAccountEntry;
import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryDAO;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.corporate.IBuyerServiceFactory;
import com.drarotro.easycapture.core.services.corporate.IThirdPartServiceFactory;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Label formats name variables in braces: {THIRDPART_NAME}, {BUYER_NAME}, {LEDGER_CODE}, {CURRENT_INDEX}, {UNIT} or an index id. */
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
        DocumentBean document = new DocumentBeanDao(hostContext).getById(pIdDocument);
        Map<String, String> indexes = new HashMap<>();
        if (pFlatDoc != null) {
            pFlatDoc.getIndexes().forEach(i -> indexes.put(i.getIndexID(), i.getValue()));
        } else if (document != null && document.getIndexes() != null) {
            document.getIndexes().forEach((k, v) -> indexes.put(k, v == null ? null : v.toString()));
        }
        Buyer buyer = buyerServiceFactory.create(hostContext).getBuyerByID(pBuyerID != null || document == null || document.getBuyer() == null ? pBuyerID : document.getBuyer().getIdString());
        return new AEBuilderParams(document, indexes, buyer, thirdPartServiceFactory.create(hostContext).getThirdPartById(pThirdPartID), pTemplateAEParts, pUser);
    }

    /** One entry (stored, replacing the document's unexported ones) whose lines must balance, else null; parts without amount give no line. */
    @Override
    public List<AccountEntry> generateAccountEntry(AEBuilderParams pParams) {
        TemplateAccountEntry template = pParams.thirdPart == null || pParams.thirdPart.getTemplateAccountEntry() == null ? null
                : pParams.thirdPart.getTemplateAccountEntry().stream().findFirst().orElse(null);
        List<TemplateAEPart> parts = (pParams.templateAEParts == null || pParams.templateAEParts.isEmpty()) && template != null ? template.getTemplateAEParts() : pParams.templateAEParts;
        if (parts == null || pParams.buyer == null || !pParams.user.canAccessBuyer(pParams.buyer.getIdString())) {
            return null;
        }
        Ledger ledger = template != null && template.getLedger() != null ? template.getLedger()
                : pParams.buyer.getLedgers() == null ? null : pParams.buyer.getLedgers().stream().findFirst().orElse(null);
        List<AccountEntryLine> lines = new ArrayList<>();
        long balance = 0;
        for (TemplateAEPart part : parts) {
            double amount = amount(pParams.indexes.get(part.getIndexID()));
            if (amount == 0) {
                continue;
            }
            AccountEntryLine line = new AccountEntryLine();
            line.setAccountNumber(part.getAccountNumber());
            if (part.isPersonalAccount() && pParams.thirdPart != null) {
                line.setPersonalAccountNumber(pParams.thirdPart.getPersonalAccount());
            }
            if ((part.getMeaning() == Meaning.DEBIT) == amount > 0) {
                line.setDebit(Math.abs(amount));
            } else {
                line.setCredit(Math.abs(amount));
            }
            balance += Math.round((line.getDebit() - line.getCredit()) * 100);
            line.setLabel(part.getLabel() != null ? part.getLabel() : getLabelFromFormat(pParams, ledger, part.getIndexID(), 1, false));
            autoApplyAnalyticalBreakdown(pParams, line);
            lines.add(line);
        }
        if (lines.isEmpty() || balance != 0) {
            return null;
        }
        AccountEntry entry = new AccountEntry();
        entry.setBuyerID(pParams.buyer.getIdString());
        entry.setThirdPartID(pParams.thirdPart == null ? null : pParams.thirdPart.getIdString());
        entry.setLedger(ledger);
        entry.setDate(pParams.document != null && pParams.document.getCreationDate() != null ? pParams.document.getCreationDate() : new Date());
        if (pParams.buyer.getFinancialPeriods() != null) {
            pParams.buyer.getFinancialPeriods().stream().filter(f -> f.getStartDate() != null && f.getEndDate() != null && !entry.getDate().before(f.getStartDate())
                    && !entry.getDate().after(f.getEndDate())).findFirst().ifPresent(entry::setFinancialPeriod);
        }
        entry.setLabel(getLabelFromFormat(pParams, ledger, null, 1, false));
        entry.setLines(lines);
        AccountEntryDAO dao = new AccountEntryDAO(hostContext);
        if (pParams.document != null) {
            entry.setDocumentBeanId(pParams.document.getIdString());
            dao.deleteMany(Filters.and(Filters.eq("documentBeanId", entry.getDocumentBeanId()), Filters.eq("exported", false)));
        }
        return List.of(dao.save(entry));
    }

    private static double amount(String pValue) {
        try {
            return pValue == null ? 0 : Double.parseDouble(pValue.replaceAll("[\\s\u00a0]", "").replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public String getLabelFromFormat(AEBuilderParams pParams, Ledger pLedger, String pCurrentIndexID, int pCurrentIndexIDUnit, boolean pIsDiscountRateGeneration) {
        Map<String, String> variables = new HashMap<>(pParams.indexes);
        variables.put("THIRDPART_NAME", pParams.thirdPart == null ? null : pParams.thirdPart.getName());
        variables.put("BUYER_NAME", pParams.buyer == null ? null : pParams.buyer.getName());
        variables.put("LEDGER_CODE", pLedger == null ? null : pLedger.getCode());
        variables.put("CURRENT_INDEX", pCurrentIndexID == null ? null : pParams.indexes.get(pCurrentIndexID));
        variables.put("UNIT", Integer.toString(pCurrentIndexIDUnit));
        Matcher matcher = Pattern.compile("\\{([^}]+)}").matcher(pLedger == null || pLedger.getLabelFormat() == null ? "{THIRDPART_NAME}" : pLedger.getLabelFormat());
        StringBuilder label = new StringBuilder();
        while (matcher.find()) {
            matcher.appendReplacement(label, Matcher.quoteReplacement(Objects.toString(variables.get(matcher.group(1)), "")));
        }
        return matcher.appendTail(label).toString().trim();
    }

    /** Splits the line's amount over the sections of the buyer's plans whose ventilation class starts its account (by the grid's percents, else evenly). */
    @Override
    public void autoApplyAnalyticalBreakdown(AEBuilderParams pParams, AccountEntryLine pLine) {
        AAnalyticalBreakdown breakdown = pParams.buyer == null ? null : breakDownServiceFactory.create(hostContext).getAnalyticalBreakDownByBuyer(pParams.buyer.getIdString());
        if (!(breakdown instanceof AnalyticalBreakdown)) {
            return;
        }
        long total = Math.round((pLine.getDebit() + pLine.getCredit()) * 100);
        List<Map<String, Object>> analytics = new ArrayList<>();
        for (AnalyticalPlan plan : ((AnalyticalBreakdown) breakdown).getPlans()) {
            List<Section> sections = plan.getSections();
            if (sections == null || sections.isEmpty() || plan.getVentilationClass() != null && (pLine.getAccountNumber() == null || !pLine.getAccountNumber().startsWith(plan.getVentilationClass()))) {
                continue;
            }
            long rest = total;
            for (int i = 0; i < sections.size(); i++) {
                Section section = sections.get(i);
                double percent = plan.getVentilateGrid() instanceof VentilateGridPercent ? ((VentilateGridPercent) plan.getVentilateGrid()).getPercents().getOrDefault(section.getCode(), 0d)
                        : 100d / sections.size();
                long cents = i == sections.size() - 1 ? rest : Math.round(total * percent / 100);
                rest -= cents;
                analytics.add(Map.of("planCode", Objects.toString(plan.getPlanCode(), ""), "sectionCode", Objects.toString(section.getCode(), ""), "percent", percent, "amount", cents / 100d));
            }
        }
        pLine.setAnalytics(analytics);
    }
}
