/*
 * Runs integration tests against the accounts, import-template, FEC analysis, period and ledger,
 * and accounting configuration services of an app started once for the class, logging in once.
 * Small helpers build requests: s sends a method, path and body with the shared token and prefixes
 * the accounts route to paths not starting with "/". Bodies are written with single quotes that s
 * turns into double quotes. Most tests create their own buyers with distinct names, and most join
 * many read results into one string checked by a single assertEquals.
 */
import com.fasterxml.jackson.databind.JsonNode;
import org.bson.Document;
import org.junit.*;
import play.libs.Json;

import java.util.*;

import static com.drarotro.common.utils.ProgressionIndicator.TYPE.*;
import static org.junit.Assert.assertEquals;
import static play.test.Helpers.*;

public class AccountingTest extends TestApp {
    /**
     * tk holds the login token, A and T are the accounts and third-part route prefixes, and n
     * numbers buyer names.
     */
    static String tk, A = "/WSAccounts/", T = "/WSThirdParts/";
    static int n;

    @BeforeClass
    public static void startApp() throws Exception {
        start(db -> {});
        tk = login();
    }

    static String s(String m, String u, String b) {
        return contentAsString(call(m, u.startsWith("/") ? u : A + u, tk, b == null ? null : Json.parse(b.replace('\'', '"'))), app.asScala().materializer());
    }

    static JsonNode get(String u) {
        return Json.parse(s("GET", u, null));
    }

    /**
     * Returns the text of the first field named k found anywhere in the response tree, nested ones
     * included; a missing field makes findValue return null, and asText then throws.
     */
    static String f(String u, String k) {
        return get(u).findValue(k).asText();
    }

    static String post(String u, String b) {
        return s("POST", u, b);
    }

    static String buyer(String c) {
        // Names run b0, b1, and so on from the static counter; c is raw JSON placed after the
        // name, so it must start with a comma or be empty.
        return post(T + "editBuyerList", "{'buyer':{'name':'b" + n++ + "'" + c + "}}");
    }

    static String tpl(String t, String b) {
        // t completes @type, so "TxtCSV" gives AccountsTemplateImportTxtCSV; the response text is
        // then used as the new template's id.
        return post("editImportTemplates", "{'templateImport':{'name':'tpl','@type':'AccountsTemplateImport" + t + "'" + b + "}}");
    }

    static String up(String u, String f, String... kv) {
        return upload(tk, A + u, f, kv);
    }

    /**
     * Builds two accounts for buyer b, general 606 labelled Gen and personal D1 under collective
     * 4; c sets changeAccountIfExist to 0 or 1.
     */
    static String acc(String b, String c) {
        return "{'accounts':[{'buyerID':'" + b + "','accountNumber':'606','label':'Gen'},{'buyerID':'" + b
                + "','accountNumber':'D1','type':'PERSONAL','collectiveAccountNumber':'4'}],'createNewSupliers':1,'changeAccountIfExist':" + c + "}";
    }

    @Test
    public void accounts() throws Exception {
        String b = buyer(""), q = "getAccount/" + b + "?accountNumber=", m = "getAccountGET/" + b + "?textToSearch=1&searchMode=";
        post("editAccounts", acc(b, "0"));
        // With changeAccountIfExist 0 the label must stay Gen, which l records; the later post
        // with 1 changes it to Oth.
        post("editAccounts", acc(b, "0").replace("Gen", "Oth"));
        String l = f(q + "606", "label");
        // A guest token must get status 500 from both reads.
        expect(500, call("GET", A + q + "606", guest(), null));
        expect(500, call("GET", A + "getCollectivesAccounts/" + b, guest(), null));
        post("editAccounts", acc(b, "1").replace("Gen", "Oth"));
        String tp = f(q + "D1&isPersonalAccount=true", "thirdPartID"), g = f(q + "606", "id");
        s("GET", "refreshCollectiveAccount/" + b, null);
        // Splits as Gen, Oth, D1, then 0 and 1 for the searches for "1" with START_WITH and
        // CONTAINS, 4 for the collective account, and 606 once that account is set as personal.
        assertEquals("GenOthD1014606", l + f(q + "606", "label") + f(T + "getThirdPart/" + tp, "personalAccount")
                + f(m + "START_WITH", "count") + f(m + "CONTAINS", "count") + f("getCollectivesAccounts/" + b, "accountNumber") + f("setPersonalAccountToThirdPart/" + tp + "/" + g, "personalAccount"));
        s("DELETE", "deleteAccount/" + g, null);
        s("DELETE", "deleteAccounts/" + b, null);
        // After deleting one account and then all the buyer's accounts, the listing count must be
        // 0.
        assertEquals("0", f("getAccountGET/" + b, "count"));
    }

    @Test
    public void importTemplates() throws Exception {
        String c = tpl("TxtCSV", ""), o = tpl("SageOMC", "");
        post("changeImportTemplateDefault", "{'id':'" + c + "'}");
        String caip = get("getImportTemplateByIdAndOutput/" + c + "?outputFile=true") + "", copy = up("importImportTemplate", caip, "");
        s("DELETE", "deleteImportTemplate/" + o, null);
        // Expected: the imported copy equals the exported template with the source id replaced and
        // every "true" turned into "false", then c as the default id, an empty list for the
        // deleted SageOMC type, and true because the full listing is an array.
        assertEquals(caip.replace(c, copy).replace("true", "false") + c + "[]true", get("getImportTemplateById/" + copy).toString()
                + f("getDefaultImportTemplates", "id") + get("getImportTemplates?type=AccountsTemplateImportSageOMC") + get("getImportTemplates").isArray());
    }

    @Test
    public void importAccounts() throws Exception {
        String b = buyer(""), q = "getAccountGET/" + b + "?sortField=label";
        // The same two-line CSV is imported twice, and each run is awaited before the next starts.
        for (int i = 0; i < 2; i++) {
            up("importAccount", "401A;A\n401B;B\n", b, "importTemplate", tpl("TxtCSV", ""), "importType", "PERSONAL");
            await(ImportAccounts);
        }
        String r = await(ImportAccounts) + f(T + "getThirdPartGET/" + b, "count");
        up("importAccount", "<a><c n='601' l='Ach'/></a>", b, "importTemplate", tpl("XML", ",'accountXPath':'/a/c','accountNumberXPath':'@n','labelXPath':'@l'"));
        r += await(ImportAccounts) + get(q).findValuesAsText("label");
        // The SQL template queries an in-memory H2 database returning one row, account 512
        // labelled 5, and the import deletes existing accounts first.
        up("importAccount", null, b, "importTemplate", tpl("BDDSQL", ",'url':'jdbc:h2:mem:','query':'select 512 accountNumber, 5 label, null type, null collectiveAccountNumber'"), "deleteAccountsBeforeImport", "true");
        // Joins each await result with the third-part count and the sorted labels; after the last
        // import only label 5 is left.
        assertEquals("221[A, Ach, B]1[5]", r + await(ImportAccounts) + get(q).findValuesAsText("label"));
    }

    @Test
    public void fecAnalysis() throws Exception {
        // Two FEC entries, each a 401 line with auxiliary account FD or FM and debit 0, and a 606
        // or 613 line with debit 1.
        String b = buyer(""), fec = "EcritureNum|CompteNum|CompAuxNum|EcritureLib|Debit\n1|401|FD|Dup|0\n1|606|||1\n2|401|FM|Mar|0\n2|613|||1\n";
        up("analyzeFECFile", fec, b);
        await(FECAnalyzer);
        String tp = f("getAccount/" + b + "?accountNumber=FD&isPersonalAccount=true", "thirdPartID"), u = T + "getThirdPart/" + tp, r = get(u).findValuesAsText("accountNumber") + "" + get(u).findValuesAsText("meaning");
        post(T + "setTemplateAccountEntry", "{'thirdPartID':'" + tp + "','templateAccountEntryList':[{'name':'mine'}]}");
        // The expected string shows the custom entry "mine" kept with overrideTemplate 0 and
        // replaced by "Dup" from the file with 1.
        for (String o : List.of("0", "1")) {
            up("analyzeFECFile", fec, b, "overrideTemplate", o);
            r += await(FECAnalyzer) + get(u).findValues("name").get(1).asText();
        }
        assertEquals("[FD, 606][CREDIT, DEBIT]2mine2Dup2", r + f(T + "getThirdPartGET/" + b, "count"));
    }

    @Test
    public void periodsAndLedgers() throws Exception {
        String b = buyer(""), p = "{'buyerID':'" + b + "','financialPeriod':{'startDate':'2024-01-01'},'ledger':{'code':'";
        post("editFinancialPeriod", p + "AC'}}");
        post("editLedger", p + "AC'}}");
        JsonNode buyer = get(T + "getBuyer/" + b);
        // Entries go straight into accountEntries with ledger codes AC, AC and VT.
        // getAllLedgerFromBuyer is expected to return 2 while the buyer record keeps only its
        // single AC ledger.
        for (String l : List.of("AC", "AC", "VT")) context().getDatabase().getCollection("accountEntries").insertOne(Document.parse((p + l + "'}}").replace('\'', '"')));
        assertEquals("[AC]121", "" + buyer.get("ledgers").findValuesAsText("code") + buyer.get("financialPeriods").size() + get("getAllLedgerFromBuyer/" + b).size()
                + get("getAllFinancialPeriodFromBuyer/" + b).size());
    }

    @Test
    public void accountingConfiguration() throws Exception {
        // Before any configuration is saved, the read returns an empty body.
        assertEquals("", s("GET", "getAccountingConfiguration", null));
        String b = buyer(""), own = buyer(",'accountingConfiguration':{'accountingTypeConfigs':[]}");
        post("editAccounts", acc(b, "0"));
        String id = post("editAccountingConfiguration", "{'applyDiscountRate':true}");
        // Expected: the saved id, applyDiscountRate true for the plain buyer and false for the
        // buyer with its own configuration, then discountRateGeneration true on the plain buyer's
        // third part.
        assertEquals(id + "truefalsetrue", f("getAccountingConfiguration", "id") + f(T + "getBuyer/" + b, "applyDiscountRate") + f(T + "getBuyer/" + own, "applyDiscountRate")
                + f(T + "getThirdPartGET/" + b, "discountRateGeneration"));
    }
}
