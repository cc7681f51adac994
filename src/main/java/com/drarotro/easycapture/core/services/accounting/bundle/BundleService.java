/*
 * Groups a buyer's account entries into bundles, lists and deletes bundles, and exports a bundle's
 * selected entries to a file. getCurrentBundles finds or creates the open bundle for a ledger and
 * period and attaches the free entries to it. export reloads the bundle, numbers the pieces and
 * builds one text row per entry line and analytical share through value. It may hand the entries
 * to a script template, then writes the file and calls setExported, which exportBundleSuccess and
 * exportBundleFailed also use to set or revert the exported state. Deletions, exports and state
 * changes check the user's access to the buyer.
 */
package com.drarotro.easycapture.core.services.accounting.bundle;

import com.drarotro.common.utils.ProgressionIndicator;
import com.drarotro.common.utils.file.OBFileUtil;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.accountingEnvironment.FinancialPeriod;
import com.drarotro.easycapture.core.accounting.accountingEnvironment.Ledger;
import com.drarotro.easycapture.core.accounting.accounts.Account;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.AAnalyticalBreakdown;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.AnalyticalBreakdown;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.AnalyticalPlan;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.Section;
import com.drarotro.easycapture.core.accounting.bundle.AccountEntryBundle;
import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.accounting.entries.AccountEntryLine;
import com.drarotro.easycapture.core.accounting.template.export.AccountingExportTemplate;
import com.drarotro.easycapture.core.accounting.template.export.AccountingExportTemplateScript;
import com.drarotro.easycapture.core.accounting.template.export.AccountingExportTemplateTxtCSV;
import com.drarotro.easycapture.core.accounting.template.export.sage.AccountingExportTemplateSageOMC;
import com.drarotro.easycapture.core.model.scripts.*;
import com.drarotro.easycapture.core.dao.accounting.AccountDAO;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.services.accounting.IAccountingConfigurationServiceFactory;
import com.drarotro.easycapture.core.services.accounting.IAnalyticalBreakDownServiceFactory;
import com.drarotro.easycapture.core.services.corporate.IBuyerServiceFactory;
import com.drarotro.easycapture.core.template.DocumentType;
import com.drarotro.easycapture.core.template.DocumentTypeDao;
import com.drarotro.easycapture.core.services.scripting.IScriptServiceFactory;
import play.libs.Json;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryBundleDAO;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryDAO;
import com.drarotro.easycapture.core.dao.accounting.AccountingTemplateExportDAO;
import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.accounting.exporter.ExportedBundle;
import com.drarotro.easycapture.core.services.accounting.exporter.ExportedBundleFile;
import com.drarotro.easycapture.core.services.logs.ILogServiceFactory;
import com.drarotro.easycapture.core.services.translation.IMessagesI18nFactory;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/** Entries belong to a bundle through AccountEntry.bundleID; a bundle groups one buyer's entries of one ledger and financial period. */
public class BundleService implements IBundleService {

    private final HostContext hostContext;
    private final AccountEntryDAO entryDAO;
    private final AccountEntryBundleDAO bundleDAO;
    private final ILogServiceFactory logServiceFactory;
    private final IMessagesI18nFactory messagesI18nFactory;
    private final IScriptServiceFactory scriptServiceFactory;
    private final IAccountingConfigurationServiceFactory configurationServiceFactory;
    private final IBuyerServiceFactory buyerServiceFactory;
    private final IAnalyticalBreakDownServiceFactory breakDownServiceFactory;

    @Inject
    public BundleService(@Assisted HostContext pHostContext, ILogServiceFactory pLogServiceFactory, IMessagesI18nFactory pMessagesI18nFactory,
                         IScriptServiceFactory pScriptServiceFactory, IAccountingConfigurationServiceFactory pConfigurationServiceFactory,
                         IBuyerServiceFactory pBuyerServiceFactory, IAnalyticalBreakDownServiceFactory pBreakDownServiceFactory) {
        buyerServiceFactory = pBuyerServiceFactory;
        breakDownServiceFactory = pBreakDownServiceFactory;
        scriptServiceFactory = pScriptServiceFactory;
        configurationServiceFactory = pConfigurationServiceFactory;
        hostContext = pHostContext;
        // These DAOs use the host context given at construction; getBundles instead builds its own
        // DAO from the context it is passed.
        entryDAO = new AccountEntryDAO(pHostContext);
        bundleDAO = new AccountEntryBundleDAO(pHostContext);
        logServiceFactory = pLogServiceFactory;
        messagesI18nFactory = pMessagesI18nFactory;
    }

    @Override
    public boolean deleteAccountEntries(OBUser pUser, List<String> pIDs, Log.ACTION pAction, boolean pLog) {
        // Stays true only if every id was found, was accessible and was deleted. A failure does
        // not stop the loop, e.g. ids [a, b] with b unknown deletes a and returns false.
        boolean deleted = true;
        for (String id : pIDs) {
            AccountEntry entry = entryDAO.getById(id);
            if (entry == null || !pUser.canAccessBuyer(entry.getBuyerID()) || !entryDAO.delete(entry.getId())) {
                deleted = false;
                continue;
            }
            // Only entries that were actually deleted are logged, each with its own id.
            if (pLog) {
                String message = messagesI18nFactory.create(hostContext).getMessage("log.message.accounting.delete.entry");
                logServiceFactory.create(hostContext).sendAddLog(new Log(message, pAction, Log.TOPIC.ACCOUNTS, id, pUser.getLogin()));
            }
        }
        return deleted;
    }

    /** pDeleteEntries false: the entries are only taken out of the bundle. */
    @Override
    public boolean deleteBundle(OBUser pUser, AccountEntryBundle pBundle, boolean pDeleteEntries) {
        // Without access nothing is touched and false is returned.
        if (!pUser.canAccessBuyer(pBundle.getBuyerID())) {
            return false;
        }
        // The entries come from the passed bundle object, not from storage, so stored entries
        // missing from it keep their bundle id.
        for (AccountEntry entry : pBundle.getListAccountEntries()) {
            if (pDeleteEntries) {
                entryDAO.delete(entry.getId());
            } else {
                entry.setBundleID(null);
                entryDAO.save(entry);
            }
        }
        // The result is that of deleting the bundle; the entry deletions and saves above are not
        // checked.
        return bundleDAO.delete(pBundle.getId());
    }

    /** The buyer's bundle not yet exported for the ledger and period, completed with the entries not in a bundle yet. */
    @Override
    public AccountEntryBundle getCurrentBundles(String pBuyerID, FinancialPeriod pFinancialPeriod, Ledger pLedger) {
        // The query excludes bundles already exported. Period and ledger are compared in memory,
        // and with several candidates the first one returned wins.
        AccountEntryBundle bundle = bundleDAO.find(Filters.and(Filters.eq("buyerID", pBuyerID), Filters.ne("state", AccountEntryBundle.STATE.EXPORTED.name())))
                .stream().filter(b -> matches(b.getFinancialPeriod(), b.getLedger(), pFinancialPeriod, pLedger)).findFirst().orElse(null);
        if (bundle == null) {
            bundle = new AccountEntryBundle();
            bundle.setBuyerID(pBuyerID);
            bundle.setFinancialPeriod(pFinancialPeriod);
            bundle.setLedger(pLedger);
            bundle.setCreationDate(new Date());
        }
        // Free entries are the buyer's unexported entries that have no bundle id and match the
        // period and ledger.
        List<AccountEntry> free = entryDAO.find(Filters.and(Filters.eq("buyerID", pBuyerID), Filters.eq("exported", false), Filters.eq("bundleID", null)))
                .stream().filter(e -> matches(e.getFinancialPeriod(), e.getLedger(), pFinancialPeriod, pLedger)).collect(Collectors.toList());
        // When nothing is stored and nothing is free, an unsaved empty bundle is returned and
        // nothing is written.
        if (bundle.getId() == null && free.isEmpty()) {
            return bundle;
        }
        // Saving first gives a new bundle its id, which each free entry then receives as its
        // bundleID.
        bundleDAO.save(bundle);
        for (AccountEntry entry : free) {
            entry.setBundleID(bundle.getIdString());
            entryDAO.save(entry);
            bundle.getListAccountEntries().add(entry);
        }
        // The state is recomputed from the entry list on each call: EMPTY with no entries,
        // otherwise NOT_EXPORTED.
        bundle.setState(bundle.getListAccountEntries().isEmpty() ? AccountEntryBundle.STATE.EMPTY : AccountEntryBundle.STATE.NOT_EXPORTED);
        return bundleDAO.save(bundle);
    }

    private static boolean matches(FinancialPeriod pPeriod, Ledger pLedger, FinancialPeriod pWantedPeriod, Ledger pWantedLedger) {
        // A null wanted period or ledger matches anything; otherwise the wanted value's
        // isEqualsValues decides.
        return (pWantedPeriod == null || pWantedPeriod.isEqualsValues(pPeriod)) && (pWantedLedger == null || pWantedLedger.isEqualsValues(pLedger));
    }

    /** Newest first; state EMPTY means any state. */
    @Override
    public Iterable<AccountEntryBundle> getBundles(HostContext pHostContext, String pBuyerID, String pLimit, String pPage, FinancialPeriod pFinancialPeriod,
                                                   Ledger pLedger, AccountEntryBundle.STATE pState) {
        // A non-numeric limit or page throws NumberFormatException.
        int limit = Integer.parseInt(pLimit);
        int page = Integer.parseInt(pPage);
        // A null state is treated like EMPTY, so only the buyer filters the query.
        List<AccountEntryBundle> bundles = new AccountEntryBundleDAO(pHostContext).find(pState == null || pState == AccountEntryBundle.STATE.EMPTY
                        ? Filters.eq("buyerID", pBuyerID) : Filters.and(Filters.eq("buyerID", pBuyerID), Filters.eq("state", pState.name())),
                Sorts.descending("creationDate"), 0, 0);
        // Period and ledger are filtered in memory, so paging applies to the filtered list. Pages
        // are zero-based, e.g. limit 10 and page 2 skip 20 and keep 10. A limit of 0 or less
        // returns everything, and a negative page counts as 0.
        return bundles.stream().filter(b -> matches(b.getFinancialPeriod(), b.getLedger(), pFinancialPeriod, pLedger))
                .skip(limit > 0 ? (long) limit * Math.max(page, 0) : 0).limit(limit > 0 ? limit : Long.MAX_VALUE).collect(Collectors.toList());
    }

    /**
     * Writes the selected entries of the stored bundle with the buyer's export template (else the default one), numbering the pieces from
     * pNbStartPiece, and marks them exported (setExportBundleStatus FAILED reverts it).
     */
    @Override
    public ExportedBundle export(OBUser pUser, String pSessionID, AccountEntryBundle pBundle, int pNbStartPiece) throws OBException {
        // The bundle is reloaded from storage; the passed one only supplies the id and, through
        // its entries' export flags, which entries to write.
        AccountEntryBundle bundle = bundleDAO.getByID(pBundle.getIdString());
        if (bundle == null || !pUser.canAccessBuyer(bundle.getBuyerID())) {
            throw new OBException("Unknown bundle " + pBundle.getIdString());
        }
        AccountingTemplateExportDAO templateDAO = new AccountingTemplateExportDAO(hostContext);
        // A template that lists the buyer in buyerIDs is used before the default one.
        AccountingExportTemplate template = templateDAO.findOne(Filters.eq("buyerIDs", bundle.getBuyerID()));
        if (template == null) {
            template = templateDAO.getDefault();
        }
        if (template == null) {
            throw new OBException("No export template");
        }
        // A template that is not text/CSV gets a new CSV template, so columns, header and
        // separator take whatever a fresh CSV template holds; a script template ignores the built
        // text anyway.
        AccountingExportTemplateTxtCSV csv = template instanceof AccountingExportTemplateTxtCSV ? (AccountingExportTemplateTxtCSV) template : new AccountingExportTemplateTxtCSV();
        boolean sage = template instanceof AccountingExportTemplateSageOMC;
        List<String> columns = csv.getColumns() == null ? List.of() : csv.getColumns();
        // The selection is read from the caller's copy of the entries and copied onto the stored
        // ones below.
        Set<String> selected = pBundle.getListAccountEntries().stream().filter(AccountEntry::isExport).map(AccountEntry::getIdString).collect(Collectors.toSet());
        ProgressionIndicator progression = hostContext.getProgressionIndicatorFromType(ProgressionIndicator.TYPE.ExportAccountEntry);
        String token = ProgressionIndicator.generateTokenUserID(pSessionID, pUser.getLogin());
        // The progression total is the number of selected entries.
        progression.start(token, selected.size());
        StringBuilder out = new StringBuilder();
        if (csv.isHeader()) {
            out.append(String.join(csv.getSeparator(), columns)).append("\r\n");
        }
        // Piece numbers go only to selected entries that have none, counting up from
        // pNbStartPiece. For example, a start of 100 with pieces null, "A7" and "" gives 100, A7
        // and 101.
        int piece = pNbStartPiece;
        Date now = new Date();
        Buyer buyer = buyerServiceFactory.create(hostContext).getBuyerByID(bundle.getBuyerID());
        AAnalyticalBreakdown breakdown = breakDownServiceFactory.create(hostContext).getAnalyticalBreakDownByBuyer(bundle.getBuyerID());
        // Plans exist only for an AnalyticalBreakdown; any other breakdown, or none, leaves
        // analytical plan and section names empty.
        List<AnalyticalPlan> plans = breakdown instanceof AnalyticalBreakdown ? ((AnalyticalBreakdown) breakdown).getPlans() : List.of();
        // Rows are split by analytical share only when some column name starts with ANALYTIC_.
        boolean analytic = columns.stream().anyMatch(c -> c.startsWith("ANALYTIC_"));
        AccountDAO accountDAO = new AccountDAO(hostContext);
        for (AccountEntry entry : bundle.getListAccountEntries()) {
            // Every stored entry gets the caller's selection saved, so unselected entries are
            // stored with export false before being skipped.
            entry.setExport(selected.contains(entry.getIdString()));
            entryDAO.save(entry);
            if (!entry.isExport()) {
                continue;
            }
            if (entry.getPieceNumber() == null || entry.getPieceNumber().isEmpty()) {
                entry.setPieceNumber(Integer.toString(piece++));
            }
            List<AccountEntryLine> lines = entry.getLines() == null ? List.of() : entry.getLines();
            DocumentBean document = entry.getDocumentBeanId() == null ? null : new DocumentBeanDao(hostContext).getById(entry.getDocumentBeanId());
            // The entry's document-level accounts come from its first line that has a personal
            // account; with none, an empty line makes both DOCUMENT_ values null.
            AccountEntryLine documentLine = lines.stream().filter(l -> l.getPersonalAccountNumber() != null).findFirst().orElse(new AccountEntryLine());
            // Values are layered. Buyer additional informations go in first and document indexes
            // override them. The fixed DOCUMENT_ and ID_DMS keys follow, and for each line the
            // line's own values go on top.
            Map<String, Object> values = new HashMap<>();
            if (buyer != null) {
                buyer.getAdditionalInformations().forEach(a -> values.put(a.getId(), a.getLabel()));
            }
            if (document != null) {
                values.putAll(document.getIndexes());
                DocumentType type = document.getDocumentType() == null ? null : new DocumentTypeDao(hostContext).getById(document.getDocumentType());
                values.put("DOCUMENT_TYPE", type == null ? null : type.getName());
                values.put("ID_DMS_VARIABLE", document.getDocumentOutputs().getIDDMS());
            }
            values.put("DOCUMENT_PERSONAL_ACCOUNT_NUMBER", documentLine.getPersonalAccountNumber());
            values.put("DOCUMENT_GENERAL_ACCOUNT_NUMBER", documentLine.getAccountNumber());
            for (int i = 0; i < lines.size(); i++) {
                int lineNumber = i + 1;
                AccountEntryLine line = lines.get(i);
                Map<String, Object> lineValues = new HashMap<>(values);
                lineValues.putAll(line.getValues());
                // Lines with a personal account look up the personal account and the others the
                // general one; with no stored account, ACCOUNT_LABEL comes only from the layered
                // values, if present.
                Account account = line.getPersonalAccountNumber() != null ? accountDAO.getPersonalAccountByAccountNumber(line.getPersonalAccountNumber(), bundle.getBuyerID(), true)
                        : accountDAO.getAccountByAccountNumber(line.getAccountNumber(), bundle.getBuyerID(), true);
                if (account != null) {
                    lineValues.put("ACCOUNT_LABEL", account.getLabel());
                    lineValues.put("ACCOUNT_ADDITIONAL_INFORMATION", account.getAdditionalInformations() == null ? null : String.join(" ", account.getAdditionalInformations().values()));
                }
                // one row for each analytical share of the line when the template exports them
                for (Map<String, Object> share : analytic && line.getAnalytics() != null && !line.getAnalytics().isEmpty() ? line.getAnalytics() : Collections.<Map<String, Object>>singletonList(null)) {
                    if (share != null) {
                        // An unknown plan code gives an empty plan, so its plan and section names
                        // print as empty.
                        AnalyticalPlan plan = plans.stream().filter(p -> Objects.equals(p.getPlanCode(), share.get("planCode"))).findFirst().orElse(new AnalyticalPlan());
                        lineValues.put("ANALYTIC_PLAN_CODE", share.get("planCode"));
                        lineValues.put("ANALYTIC_PLAN_NAME", plan.getPlanName());
                        lineValues.put("ANALYTIC_SECTION_CODE", share.get("sectionCode"));
                        lineValues.put("ANALYTIC_SECTION_NAME", plan.getSections() == null ? null : plan.getSections().stream()
                                .filter(c -> Objects.equals(c.getCode(), share.get("sectionCode"))).map(Section::getName).findFirst().orElse(null));
                        // percent and amount must be numbers; a missing one makes this line throw
                        // and stops the export.
                        lineValues.put("ANALYTIC_PERCENT", amount(((Number) share.get("percent")).doubleValue()));
                        lineValues.put("ANALYTIC_AMOUNT", amount(((Number) share.get("amount")).doubleValue()));
                    }
                    // Maps a column variable to its text, with null values becoming "".
                    Function<String, String> v = c -> value(c, bundle, entry, line, lineNumber, now, lineValues);
                    // Sage OMC: journal, date ddMMyyyy, account, personal account, piece, label, D or C, amount in fixed widths
                    out.append(sage ? String.format(Locale.ROOT, "%-3.3s%-8.8s%-13.13s%-13.13s%-13.13s%-25.25s%s%20.2f", v.apply("LEDGER_CODE"), v.apply("ENTRY_DATE_VARIABLE").replace("/", ""),
                            v.apply("ACCOUNT_VARIABLE"), v.apply("PERSONAL_ACCOUNT_VARIABLE"), entry.getPieceNumber(), v.apply("LABEL_VARIABLE"), v.apply("DEBIT_OR_CREDIT_VARIABLE"),
                            line.getDebit() + line.getCredit()) : columns.stream().map(v).collect(Collectors.joining(csv.getSeparator()))).append("\r\n");
                }
            }
            // Saved again so the piece number assigned above is stored even if writing the file
            // fails later.
            entryDAO.save(entry);
            progression.increment(token);
        }
        try {
            // A script template's result replaces the built text. A null result means the script
            // exported the entries itself, so the bundle is marked exported and no file is
            // returned.
            String content = template instanceof AccountingExportTemplateScript ? script(pUser, (AccountingExportTemplateScript) template, bundle) : out.toString();
            if (content == null) {
                setExported(pUser, bundle.getIdString(), true);
                return new ExportedBundle(bundleDAO.getByID(bundle.getIdString()), AccountEntryBundle.STATE.EXPORTED);
            }
            // The temp file is named from the bundle id and the template's extension, and the text
            // is encoded in the template's charset.
            File file = OBFileUtil.createFileInTempFolder("bundle_" + bundle.getIdString(), "." + template.getFileExtension());
            Files.write(file.toPath(), content.getBytes(Charset.forName(template.getEncoding())));
            // The bundle counts as exported as soon as the file is written; exportBundleFailed can
            // revert it.
            setExported(pUser, bundle.getIdString(), true);
            return new ExportedBundleFile(bundleDAO.getByID(bundle.getIdString()), AccountEntryBundle.STATE.EXPORTED, file, "text/plain; charset=" + template.getEncoding(), file.getName());
        } catch (IOException e) {
            // A write failure leaves the bundle not exported, while the piece numbers and
            // selection stay saved.
            throw new OBException("Cannot write the export file", e);
        } finally {
            // The progression finishes with the bundle id on success and on error alike.
            progression.finish(token, bundle.getIdString());
        }
    }

    /** The script gets the exported entries as the array "entries"; its value is the file's content, none when it exported them itself. */
    private String script(OBUser pUser, AccountingExportTemplateScript pTemplate, AccountEntryBundle pBundle) throws OBException {
        // The anonymous parameters add an "entries" binding that holds the selected entries as a
        // JSON string. These entries are taken from the stored bundle after its flags were saved.
        // The prefix put before the template's code turns the string back into an array.
        ScriptParameters parameters = new AccountEntryExportScriptParameters(configurationServiceFactory.create(hostContext).getConfig()) {
            @Override
            public Map<String, Object> getBindings() {
                Map<String, Object> bindings = super.getBindings();
                bindings.put("entries", Json.stringify(Json.toJson(pBundle.getListAccountEntries().stream().filter(AccountEntry::isExport).collect(Collectors.toList()))));
                return bindings;
            }
        };
        parameters.setUser(pUser);
        ScriptResult result = scriptServiceFactory.create(hostContext).evaluateSourceCode(new OBScriptedObj(pTemplate.getName(), "entries = JSON.parse(entries); " + pTemplate.getScript(), null), parameters)
                .toCompletableFuture().join();
        if (result.getError() != null) {
            throw new OBException("Export script error: " + result.getError());
        }
        return result.getValue() == null ? null : result.getValue().toString();
    }

    /** pValues: what the document, the buyer, the account, the line's own columns and its analytical share hold, by variable. */
    private static String value(String pVariable, AccountEntryBundle pBundle, AccountEntry pEntry, AccountEntryLine pLine, int pLineNumber, Date pNow,
                                Map<String, Object> pValues) {
        // An entry's own ledger and period take precedence over the bundle's.
        Ledger ledger = pEntry.getLedger() != null ? pEntry.getLedger() : pBundle.getLedger();
        FinancialPeriod period = pEntry.getFinancialPeriod() != null ? pEntry.getFinancialPeriod() : pBundle.getFinancialPeriod();
        // A line with a nonzero debit is a debit; a line with both amounts at zero counts as a
        // credit.
        boolean debit = pLine.getDebit() != 0;
        Object value;
        switch (pVariable) {
            case "BUYER_VARIABLE": value = pBundle.getBuyerID(); break;
            case "THIRDPART_VARIABLE": value = pEntry.getThirdPartID(); break;
            case "EXPORT_DATE_VARIABLE": value = date(pNow); break;
            case "ENTRY_DATE_VARIABLE": value = date(pEntry.getDate()); break;
            case "DEBIT_VARIABLE": value = amount(pLine.getDebit()); break;
            case "CREDIT_VARIABLE": value = amount(pLine.getCredit()); break;
            case "DEBIT_OR_CREDIT_VARIABLE": value = debit ? "D" : "C"; break;
            case "LABEL_DEBIT_CREDIT_VARIABLE": value = debit ? "Debit" : "Credit"; break;
            case "PIECE_NUMBER_ENTRY_VARIABLE": value = pEntry.getPieceNumber(); break;
            case "LABEL_VARIABLE": value = pLine.getLabel() != null ? pLine.getLabel() : pEntry.getLabel(); break;
            case "ACCOUNT_VARIABLE": case "ACCOUNT_NUMBER": value = pLine.getAccountNumber(); break;
            case "PERSONAL_ACCOUNT_VARIABLE": case "PERSONAL_ACCOUNT_NUMBER": value = pLine.getPersonalAccountNumber(); break;
            case "PERSONALACCOUNT_OR_ACCOUNT_VARIABLE": value = pLine.getPersonalAccountNumber() != null ? pLine.getPersonalAccountNumber() : pLine.getAccountNumber(); break;
            case "ID_DOCUMENT": value = pEntry.getDocumentBeanId(); break;
            case "FINANCIAL_PERIOD_STARTDATE": value = period == null ? null : date(period.getStartDate()); break;
            case "FINANCIAL_PERIOD_ENDDATE": value = period == null ? null : date(period.getEndDate()); break;
            case "LEDGER_NAME": value = ledger == null ? null : ledger.getName(); break;
            case "LEDGER_CODE": value = ledger == null ? null : ledger.getCode(); break;
            case "LEDGER_TYPE": value = ledger == null ? null : ledger.getLedgerType(); break;
            case "LINE_NUMBER_IN_ENTRY": value = pLineNumber; break;
            // Any other name is looked up in pValues, so a column may use a document index, a
            // buyer information id or a line value key. A name handled by a case above never
            // reaches pValues.
            default: value = pValues.get(pVariable);
        }
        return value == null ? "" : value.toString();
    }

    private static String date(Date pDate) {
        // A null date stays null, which value then turns into "".
        return pDate == null ? null : new SimpleDateFormat("dd/MM/yyyy").format(pDate);
    }

    private static String amount(double pAmount) {
        // Locale.ROOT keeps a dot as the decimal separator, e.g. 1234.5 gives "1234.50".
        return String.format(Locale.ROOT, "%.2f", pAmount);
    }

    @Override
    public boolean exportBundleSuccess(OBUser pUser, String pBundleID) {
        return setExported(pUser, pBundleID, true);
    }

    @Override
    public boolean exportBundleFailed(OBUser pUser, String pBundleID) {
        return setExported(pUser, pBundleID, false);
    }

    /**
     * Only entries flagged for export change. The bundle becomes EXPORTED with the current time as
     * export date, or NOT_EXPORTED with no date. False means the bundle is unknown or the user
     * cannot access its buyer.
     */
    private boolean setExported(OBUser pUser, String pBundleID, boolean pExported) {
        AccountEntryBundle bundle = bundleDAO.getByID(pBundleID);
        if (bundle == null || !pUser.canAccessBuyer(bundle.getBuyerID())) {
            return false;
        }
        for (AccountEntry entry : bundle.getListAccountEntries()) {
            if (entry.isExport()) {
                entry.setExported(pExported);
                entryDAO.save(entry);
            }
        }
        bundle.setState(pExported ? AccountEntryBundle.STATE.EXPORTED : AccountEntryBundle.STATE.NOT_EXPORTED);
        bundle.setExportDate(pExported ? new Date() : null);
        bundleDAO.save(bundle);
        return true;
    }
}
