/*
 * Imports a buyer's chart of accounts in the background, from an uploaded text/CSV, XML or Sage
 * OMC fixed-width file or from an SQL query, depending on the stored import template.
 * startImportAccounts first checks the template, the user's access to the buyer and the file. It
 * then reserves a progress token made from the session id and login and hands the work to an
 * asynchronous task. That task calls read to turn the source into unsaved Account objects and
 * merges each one with any stored account of the same number and type. It saves each account
 * through the account service, advances the progression, and ends it with either a count or an
 * error text.
 */
package com.drarotro.easycapture.core.services.accounting.aimport;

import com.drarotro.common.utils.OBLogger;
import com.drarotro.common.utils.ProgressionIndicator;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.accounts.Account;
import com.drarotro.easycapture.core.accounting.template.imports.AccountsTemplateImport;
import com.drarotro.easycapture.core.accounting.template.imports.AccountsTemplateImportBDDSQL;
import com.drarotro.easycapture.core.accounting.template.imports.AccountsTemplateImportSageOMC;
import com.drarotro.easycapture.core.accounting.template.imports.txtcsv.AccountsTemplateImportTxtCSV;
import com.drarotro.easycapture.core.accounting.template.imports.xml.AccountsTemplateImportXML;
import com.drarotro.easycapture.core.dao.accounting.AccountDAO;
import com.drarotro.easycapture.core.dao.accounting.AccountTemplateImportDAO;
import com.drarotro.easycapture.core.model.exceptions.OBAlreadyProcessingException;
import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.accounting.IAccountServiceFactory;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Filters;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

public class AccountingImportService implements IAccountingImportService {

    private static final OBLogger LOGGER = new OBLogger(AccountingImportService.class);

    private final HostContext hostContext;
    private final IAccountServiceFactory accountServiceFactory;

    @Inject
    public AccountingImportService(@Assisted HostContext pHostContext, IAccountServiceFactory pAccountServiceFactory) {
        hostContext = pHostContext;
        accountServiceFactory = pAccountServiceFactory;
    }

    /**
     * The checks run in this order and throw OBException before anything starts: unknown template,
     * buyer the user cannot access, then a missing file unless the template reads its rows from
     * SQL. Once the task is launched the method returns at once, and later failures only show in
     * the progression.
     */
    @Override
    public void startImportAccounts(OBUser pUser, String pSessionID, String pBuyerID, String pImportTemplateID, File pImportFile,
                                    boolean pDeleteAccountsBeforeImport, AccountsTemplateImportTxtCSV.TXT_IMPORT_TYPE pImportType) throws OBException {
        AccountsTemplateImport template = new AccountTemplateImportDAO(hostContext).getById(pImportTemplateID);
        if (template == null) {
            throw new OBException("Unknown import template " + pImportTemplateID);
        }
        if (!pUser.canAccessBuyer(pBuyerID)) {
            throw new OBException("Buyer not allowed " + pBuyerID);
        }
        if (pImportFile == null && !(template instanceof AccountsTemplateImportBDDSQL)) {
            throw new OBException("Missing file to import");
        }
        ProgressionIndicator progression = hostContext.getProgressionIndicatorFromType(ProgressionIndicator.TYPE.ImportAccounts);
        String token = ProgressionIndicator.generateTokenUserID(pSessionID, pUser.getLogin());
        // Progress is keyed by session and login, so a user runs at most one import per session; a
        // progression that is finished or absent lets a new import start in its place.
        ProgressionIndicator.Progression running = progression.getProgressions().get(token);
        if (running != null && !running.isFinished()) {
            throw new OBAlreadyProcessingException("An account import is already running");
        }
        // Starting with a total of 0 marks the token as running before the source is read, so a
        // second call made during reading is refused; the real total is set once read returns.
        progression.start(token, 0);
        // runAsync without an executor runs the task on the common fork-join pool.
        CompletableFuture.runAsync(() -> {
            try {
                List<Account> accounts = read(template, pImportFile, pImportType);
                progression.start(token, accounts.size());
                AccountDAO dao = new AccountDAO(hostContext);
                // Deletion happens only after read has succeeded, so a source that fails to parse
                // leaves the buyer's accounts untouched; a later save failure leaves them only
                // partly re-imported.
                if (pDeleteAccountsBeforeImport) {
                    dao.deleteMany(Filters.eq("buyerID", pBuyerID));
                }
                for (Account account : accounts) {
                    account.setBuyerID(pBuyerID);
                    // An account is matched on buyer, number and type. A match keeps its id, so
                    // the save updates it. It also keeps its third-party id and additional
                    // informations, and its label when the import has none, as with Sage lines,
                    // which carry no labels.
                    Account existing = dao.findOne(Filters.and(Filters.eq("buyerID", pBuyerID), Filters.eq("accountNumber", account.getAccountNumber()),
                            Filters.eq("type", account.getType())));
                    if (existing != null) {
                        account.setId(existing.getId());
                        account.setThirdPartID(existing.getThirdPartID());
                        account.setLabel(account.getLabel() == null ? existing.getLabel() : account.getLabel());
                        account.setAdditionalInformations(existing.getAdditionalInformations());
                    }
                    // Accounts are saved one at a time. The first error string aborts the loop
                    // through the catch below. Accounts already saved stay in place, and the
                    // progression finishes with "ERROR: " followed by that text.
                    String error = accountServiceFactory.create(hostContext).editAccounts(pUser, List.of(account), true, true);
                    if (error != null) {
                        throw new IllegalStateException(error);
                    }
                    progression.increment(token);
                }
                // The finish message is the number of accounts read, e.g. "42".
                progression.finish(token, Integer.toString(accounts.size()));
            } catch (Exception e) {
                LOGGER.error(hostContext, "Account import failed", e);
                progression.finish(token, "ERROR: " + e.getMessage());
            } finally {
                // The uploaded file is deleted whether the import succeeded or failed.
                if (pImportFile != null) {
                    pImportFile.delete();
                }
            }
        });
    }

    /**
     * Picks the reader by template type. Any template that is not CSV, XML or Sage is cast to the
     * SQL template; for any other type the cast throws, and the caller's task reports that as an
     * error.
     */
    private static List<Account> read(AccountsTemplateImport pTemplate, File pFile, AccountsTemplateImportTxtCSV.TXT_IMPORT_TYPE pImportType) throws Exception {
        List<Account> accounts = new ArrayList<>();
        if (pTemplate instanceof AccountsTemplateImportTxtCSV) {
            AccountsTemplateImportTxtCSV csv = (AccountsTemplateImportTxtCSV) pTemplate;
            // In CSV every row gets the same type: PERSONAL when the caller asked for personal
            // accounts, and GENERAL for any other value, including null.
            String type = pImportType == AccountsTemplateImportTxtCSV.TXT_IMPORT_TYPE.PERSONAL ? Account.PERSONAL : Account.GENERAL;
            List<String> lines = Files.readAllLines(pFile.toPath(), Charset.forName(csv.getEncoding()));
            // Skips the configured header lines; Math.min keeps the sublist start in range, e.g. 3
            // header lines in a 2-line file give no rows instead of an exception.
            for (String line : lines.subList(Math.min(csv.getHeaderLines(), lines.size()), lines.size())) {
                // Pattern.quote makes separators such as "|" or "." literal. The limit -1 keeps
                // trailing empty cells, so column indexes stay stable, e.g. "401;;" splits into
                // three cells.
                String[] cells = line.split(Pattern.quote(csv.getSeparator()), -1);
                String number = cell(cells, csv.getAccountNumberColumn());
                // Rows without an account number, such as blank lines, are skipped.
                if (!number.isEmpty()) {
                    accounts.add(account(number, cell(cells, csv.getLabelColumn()), type, cell(cells, csv.getCollectiveAccountColumn())));
                }
            }
        } else if (pTemplate instanceof AccountsTemplateImportXML) {
            AccountsTemplateImportXML xml = (AccountsTemplateImportXML) pTemplate;
            XPath xPath = XPathFactory.newInstance().newXPath();
            // The account XPath selects one node per account; the number, label, type and
            // collective XPaths are then evaluated relative to each node.
            NodeList nodes = (NodeList) xPath.evaluate(xml.getAccountXPath(), DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(pFile), XPathConstants.NODESET);
            for (int i = 0; i < nodes.getLength(); i++) {
                String number = xPath.evaluate(xml.getAccountNumberXPath(), nodes.item(i)).trim();
                if (!number.isEmpty()) {
                    // The type is optional: no type XPath or an empty result gives GENERAL, and
                    // any other text is upper-cased, e.g. "personal" becomes "PERSONAL".
                    String type = xml.getTypeXPath() == null ? "" : xPath.evaluate(xml.getTypeXPath(), nodes.item(i)).trim().toUpperCase();
                    accounts.add(account(number, xPath.evaluate(xml.getLabelXPath(), nodes.item(i)).trim(), type.isEmpty() ? Account.GENERAL : type,
                            xml.getCollectiveAccountXPath() == null ? "" : xPath.evaluate(xml.getCollectiveAccountXPath(), nodes.item(i)).trim()));
                }
            }
        } else if (pTemplate instanceof AccountsTemplateImportSageOMC) {
            // the layout the Sage OMC export writes: journal 3, date 8, general account 13, personal account 13, ...
            for (String line : Files.readAllLines(pFile.toPath())) {
                // Files.readAllLines reads the file as UTF-8. Characters 11 to 23 hold the general
                // account and 24 to 36 the personal one. A line too short for a field yields ""
                // for it, e.g. a 30-character line gives only a general account.
                String general = line.length() < 24 ? "" : line.substring(11, 24).trim();
                String personal = line.length() < 37 ? "" : line.substring(24, 37).trim();
                // Each general number is added once for the whole file, however many lines repeat
                // it.
                if (!general.isEmpty() && accounts.stream().noneMatch(a -> a.getType().equals(Account.GENERAL) && a.getAccountNumber().equals(general))) {
                    accounts.add(account(general, null, Account.GENERAL, null));
                }
                // A personal account is also added once, with the general account of the first
                // line it appears on as its collective account.
                if (!personal.isEmpty() && accounts.stream().noneMatch(a -> a.getType().equals(Account.PERSONAL) && a.getAccountNumber().equals(personal))) {
                    accounts.add(account(personal, null, Account.PERSONAL, general));
                }
            }
        } else {
            AccountsTemplateImportBDDSQL sql = (AccountsTemplateImportBDDSQL) pTemplate;
            // The query must return the columns accountNumber, label, type and
            // collectiveAccountNumber; try-with-resources closes the result set and then the
            // connection.
            try (Connection connection = DriverManager.getConnection(sql.getUrl(), sql.getUser(), sql.getPassword());
                 ResultSet rs = connection.createStatement().executeQuery(sql.getQuery())) {
                while (rs.next()) {
                    String type = rs.getString("type");
                    // A null type becomes GENERAL, and any other type is upper-cased.
                    accounts.add(account(rs.getString("accountNumber"), rs.getString("label"), type == null ? Account.GENERAL : type.toUpperCase(),
                            rs.getString("collectiveAccountNumber")));
                }
            }
        }
        return accounts;
    }

    private static String cell(String[] pCells, int pIndex) {
        // Missing or negative column indexes give "" rather than an exception, e.g. index 5 on a
        // 3-cell row; the number check in read then treats that row as having no account.
        return pIndex >= 0 && pIndex < pCells.length ? pCells[pIndex].trim() : "";
    }

    private static Account account(String pNumber, String pLabel, String pType, String pCollective) {
        Account account = new Account();
        account.setAccountNumber(pNumber);
        account.setLabel(pLabel);
        account.setType(pType);
        // Empty collective numbers are stored as null, so a blank cell and a missing column give
        // the same account.
        account.setCollectiveAccountNumber(pCollective == null || pCollective.isEmpty() ? null : pCollective);
        return account;
    }
}
