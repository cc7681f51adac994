/*
 * Reads a delimited FEC file, creates any missing general and personal accounts for the buyer, and
 * groups the lines into entries keyed by journal code and entry number. The first qualifying entry
 * for each third part then becomes that third part's account entry template. sendAnalyseFECFile
 * refuses a concurrent run for the same session and login, then runs analyse in the background. It
 * reports progress, and finally the entry count or an error, through the FECAnalyzer
 * ProgressionIndicator. Columns are found by header name, so their order in the file does not
 * matter.
 */
package com.drarotro.easycapture.core.services.accounting.templatebuilder;

import com.drarotro.common.utils.OBLogger;
import com.drarotro.common.utils.ProgressionIndicator;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.accounts.Account;
import com.drarotro.easycapture.core.accounting.accountingEnvironment.Ledger;
import com.drarotro.easycapture.core.accounting.entries.Meaning;
import com.drarotro.easycapture.core.accounting.entries.TemplateAEPart;
import com.drarotro.easycapture.core.accounting.entries.TemplateAccountEntry;
import com.drarotro.easycapture.core.dao.accounting.AccountDAO;
import com.drarotro.easycapture.core.model.exceptions.OBAlreadyProcessingException;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.services.accounting.IAccountServiceFactory;
import com.drarotro.easycapture.core.services.corporate.IThirdPartService;
import com.drarotro.easycapture.core.services.corporate.IThirdPartServiceFactory;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Filters;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

/** FEC analysis: accounts, third parts of the auxiliary ones, their entry templates. */
public class TemplateAEBuilderService implements ITemplateAEBuilderService {

    private static final OBLogger LOGGER = new OBLogger(TemplateAEBuilderService.class);

    private final HostContext hostContext;
    private final IThirdPartServiceFactory thirdPartServiceFactory;
    private final IAccountServiceFactory accountServiceFactory;

    @Inject
    public TemplateAEBuilderService(@Assisted HostContext pHostContext, IThirdPartServiceFactory pThirdPartServiceFactory, IAccountServiceFactory pAccountServiceFactory) {
        hostContext = pHostContext;
        thirdPartServiceFactory = pThirdPartServiceFactory;
        accountServiceFactory = pAccountServiceFactory;
    }

    @Override
    public void sendAnalyseFECFile(File pFecFile, String pBuyerID, boolean pOverrideTemplate, OBUser pUser, String pSessionID) throws OBAlreadyProcessingException {
        // Every FEC analysis on this host reports through this one indicator, keyed by a token
        // built from the session ID and the login.
        ProgressionIndicator progression = hostContext.getProgressionIndicatorFromType(ProgressionIndicator.TYPE.FECAnalyzer);
        String token = ProgressionIndicator.generateTokenUserID(pSessionID, pUser.getLogin());
        ProgressionIndicator.Progression running = progression.getProgressions().get(token);
        if (running != null && !running.isFinished()) {
            throw new OBAlreadyProcessingException("A FEC analysis is already running");
        }
        // Started with a total of 0 before the background task exists, so a second call finds an
        // unfinished progression. analyse restarts it later with the real line count.
        progression.start(token, 0);
        CompletableFuture.runAsync(() -> {
            try {
                progression.finish(token, Integer.toString(analyse(pFecFile, pBuyerID, pOverrideTemplate, pUser, progression, token)));
            } catch (Exception e) {
                LOGGER.error(hostContext, "FEC analysis failed", e);
                // The ERROR: prefix separates a failure from a success message, which is the
                // number of entries, for example "42".
                progression.finish(token, "ERROR: " + e.getMessage());
            } finally {
                // The file is deleted in the background whatever the outcome, so the caller hands
                // pFecFile over and must not reuse it.
                pFecFile.delete();
            }
        });
    }

    private int analyse(File pFecFile, String pBuyerID, boolean pOverrideTemplate, OBUser pUser, ProgressionIndicator pProgression, String pToken) throws Exception {
        List<String> lines = Files.readAllLines(pFecFile.toPath(), StandardCharsets.UTF_8);
        if (lines.isEmpty()) {
            throw new IllegalArgumentException("Empty FEC file");
        }
        // Only the header line picks the separator: a tab anywhere in it means tab for every line,
        // otherwise the pipe is used.
        String separator = lines.get(0).contains("\t") ? "\t" : "|";
        // The byte order mark is stripped so the first column name matches exactly. Limit -1 keeps
        // trailing empty columns, so "A|B|" gives three names, not two.
        List<String> header = Arrays.asList(lines.get(0).replace("\uFEFF", "").split(Pattern.quote(separator), -1));
        // The total excludes the header, so a file of 101 lines reports progress out of 100.
        pProgression.start(pToken, lines.size() - 1);
        AccountDAO dao = new AccountDAO(hostContext);
        Map<String, List<String[]>> entries = new LinkedHashMap<>();
        for (String line : lines.subList(1, lines.size())) {
            String[] cells = line.split(Pattern.quote(separator), -1);
            String general = cell(cells, header, "CompteNum");
            String personal = cell(cells, header, "CompAuxNum");
            // Lines without a general account number still count for progress, but they create no
            // account and join no entry.
            if (!general.isEmpty()) {
                store(dao, pBuyerID, general, cell(cells, header, "CompteLib"), Account.GENERAL, null);
                if (!personal.isEmpty()) {
                    Account aux = store(dao, pBuyerID, personal, cell(cells, header, "CompAuxLib"), Account.PERSONAL, general);
                    if (aux.getThirdPartID() == null) {
                        accountServiceFactory.create(hostContext).editAccounts(pUser, List.of(aux), true, true);
                    }
                }
                // Lines are grouped under "journal/number": journal VT, entry 12 becomes "VT/12".
                // The LinkedHashMap keeps file order, which decides which entry becomes a
                // template.
                entries.computeIfAbsent(cell(cells, header, "JournalCode") + "/" + cell(cells, header, "EcritureNum"), k -> new ArrayList<>()).add(cells);
            }
            pProgression.increment(pToken);
        }
        Map<String, List<TemplateAccountEntry>> templates = new LinkedHashMap<>();
        for (List<String[]> entry : entries.values()) {
            // An entry's third part comes from its first line that has an auxiliary account
            // number. Entries with none produce no template.
            String personal = entry.stream().map(c -> cell(c, header, "CompAuxNum")).filter(s -> !s.isEmpty()).findFirst().orElse(null);
            Account account = personal == null ? null : dao.getPersonalAccountByAccountNumber(personal, pBuyerID, true);
            if (account != null && account.getThirdPartID() != null) {
                List<TemplateAccountEntry> list = templates.computeIfAbsent(account.getThirdPartID(), k -> new ArrayList<>());
                // Only the first qualifying entry per third part is kept, so each list holds
                // exactly one template.
                if (list.isEmpty()) {
                    list.add(template(entry, header));
                }
            }
        }
        IThirdPartService thirdPartService = thirdPartServiceFactory.create(hostContext);
        templates.forEach((thirdPartID, list) -> {
            ThirdPart thirdPart = thirdPartService.getThirdPartById(thirdPartID);
            // An existing non-empty template is kept unless pOverrideTemplate is set. Unknown
            // third part IDs are skipped.
            if (thirdPart != null && (pOverrideTemplate || thirdPart.getTemplateAccountEntry() == null || thirdPart.getTemplateAccountEntry().isEmpty())) {
                thirdPartService.changeTemplateAccountEntry(thirdPartID, list);
            }
        });
        return entries.size();
    }

    /**
     * Builds one template from an entry. Ledger code, ledger name and the template name come from
     * its first line, and every line becomes one part.
     */
    private static TemplateAccountEntry template(List<String[]> pEntry, List<String> pHeader) {
        TemplateAccountEntry template = new TemplateAccountEntry();
        Ledger ledger = new Ledger();
        ledger.setCode(cell(pEntry.get(0), pHeader, "JournalCode"));
        ledger.setName(cell(pEntry.get(0), pHeader, "JournalLib"));
        template.setLedger(ledger);
        template.setName(cell(pEntry.get(0), pHeader, "EcritureLib"));
        List<TemplateAEPart> parts = new ArrayList<>();
        for (String[] cells : pEntry) {
            TemplateAEPart part = new TemplateAEPart();
            String personal = cell(cells, pHeader, "CompAuxNum");
            part.setPersonalAccount(!personal.isEmpty());
            part.setAccountNumber(personal.isEmpty() ? cell(cells, pHeader, "CompteNum") : personal);
            part.setLabel(cell(cells, pHeader, "EcritureLib"));
            // Any non-zero Debit, even a negative one, gives DEBIT. An empty or zero Debit gives
            // CREDIT whatever the Credit column holds: "0,00" becomes 0.0, so the part is CREDIT.
            part.setMeaning(amount(cell(cells, pHeader, "Debit")) != 0 ? Meaning.DEBIT : Meaning.CREDIT);
            parts.add(part);
        }
        template.setTemplateAEParts(parts);
        return template;
    }

    /**
     * Matches on buyer, number and type. It creates the account with the given label and
     * collective number only when none is found, and an existing account's label is left
     * unchanged.
     */
    private static Account store(AccountDAO pDao, String pBuyerID, String pNumber, String pLabel, String pType, String pCollective) {
        Account account = pDao.findOne(Filters.and(Filters.eq("buyerID", pBuyerID), Filters.eq("accountNumber", pNumber), Filters.eq("type", pType)));
        if (account == null) {
            account = new Account();
            account.setBuyerID(pBuyerID);
            account.setAccountNumber(pNumber);
            account.setType(pType);
            account.setLabel(pLabel);
            account.setCollectiveAccountNumber(pCollective);
            pDao.save(account);
        }
        return account;
    }

    /**
     * Returns the trimmed value of the named column, or "" when the header lacks the column or the
     * line has too few cells, for example 3 cells when the column's index is 5.
     */
    private static String cell(String[] pCells, List<String> pHeader, String pColumn) {
        int index = pHeader.indexOf(pColumn);
        return index >= 0 && index < pCells.length ? pCells[index].trim() : "";
    }

    /**
     * Accepts a comma as the decimal separator, so "1234,56" becomes 1234.56. Any other
     * non-numeric text throws NumberFormatException, which ends the whole analysis as an ERROR
     * progression.
     */
    private static double amount(String pValue) {
        return pValue.isEmpty() ? 0 : Double.parseDouble(pValue.replace(",", "."));
    }
}
