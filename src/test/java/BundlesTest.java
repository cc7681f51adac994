/*
 * Runs accounting entry generation, analytic breakdown and bundle export through the /WS routes.
 * Setup seeds one buyer with ledger HA and a financial period, one general account, one third
 * party and two documents with HT/TVA/TTC indexes, then logs in once. Every request reuses that
 * token. Each test calls analytics() before generating entries so that class 6 lines are split
 * 60/40 between two sections.
 */
import akka.stream.Materializer;
import com.drarotro.common.utils.ProgressionIndicator;
import com.fasterxml.jackson.databind.JsonNode;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.BeforeClass;
import org.junit.Test;
import play.libs.Json;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BundlesTest extends TestApp {
    /**
     * D is one hex digit short of an ObjectId. Appending "1" or "2" gives the ids of the two
     * seeded documents.
     */
    static final String B = "5f00000000000000000000b1", T = "5f00000000000000000000c1", D = "5f00000000000000000000d", P = "{'startDate':'2000-01-01T00:00:00Z'}";
    /**
     * The template debits 61 with HT and 44 with TVA, and credits 401 with TTC. Because of
     * personalAccount, the credit line takes the third party's own account 4S.
     */
    static final String PARTS = "[{'accountNumber':'61','meaning':'DEBIT','indexID':'HT'},{'accountNumber':'44','meaning':'DEBIT','indexID':'TVA'},"
            + "{'accountNumber':'401','personalAccount':true,'meaning':'CREDIT','indexID':'TTC'}]";
    static String token;

    @BeforeClass
    public static void startApp() throws Exception {
        start(db -> {
            db.getCollection("buyers").insertOne(new Document("_id", new ObjectId(B)).append("ledgers", List.of(new Document("code", "HA")
                    .append("labelFormat", "{THIRDPART_NAME} {INV}"))).append("financialPeriods", List.of(Document.parse(P))));
            db.getCollection("accounts").insertOne(new Document("buyerID", B).append("accountNumber", "61").append("label", "Charges").append("type", "GENERAL"));
            db.getCollection("thirdParts").insertOne(new Document("_id", new ObjectId(T)).append("name", "Sup").append("personalAccount", "4S"));
            // The second document uses comma decimals. The CSV export below expects 12.60 for its
            // TTC, so "12,6" must be read as a number.
            for (String[] v : new String[][]{{"1", "100", "20", "120"}, {"2", "10,5", "2,1", "12,6"}}) {
                db.getCollection("documents").insertOne(new Document("_id", new ObjectId(D + v[0])).append("buyer", new Document("id", B))
                        .append("indexes", new Document("INV", "F" + v[0]).append("HT", v[1]).append("TVA", v[2]).append("TTC", v[3])));
            }
        });
        token = login();
    }

    static String call(String pMethod, String pUri, Object pBody) {
        // Single quotes are swapped for double quotes, so a body cannot hold a literal apostrophe.
        // toString lets a JsonNode body go through the same path.
        return play.test.Helpers.contentAsString(call(pMethod, "/WS" + pUri, token, pBody == null ? null : Json.parse(pBody.toString().replace('\'', '"'))),
                app.injector().instanceOf(Materializer.class));
    }

    static String generate(String pDoc, String pParts) {
        return call("POST", "Accounts/generateAccountEntry", "{'idDocument':'" + D + pDoc + "','thirdPartID':'" + T + "','templateAEParts':" + pParts + "}");
    }

    static void analytics() {
        // Sections S1 and S2 get 60% and 40% of any class 6 amount. For an HT of 100 that gives 60
        // and 40.
        call("POST", "AnalyticalBreakdown/addAnalyticalBreakdownPartToBuyer/" + B, "{'planCode':'P','planName':null,'ventilationClass':'6','section':[{'code':'S1','name':'One'},{'code':'S2','name':'Two'}],"
                + "'ventilateGrid':{'@type':'VentilateGridPercent','percents':{'S1':60,'S2':40}}}");
    }

    @Test
    public void entriesLabelsAndAnalytics() {
        analytics();
        String plan = call("GET", "AnalyticalBreakdown/getAnalyticalBreakdown/" + B, null);
        assertTrue(plan.contains("@type\":\"AnalyticalBreakdown") && !plan.contains("\"null\""));
        JsonNode e = Json.parse(generate("1", PARTS.replace("61", "6061"))).get(0);
        assertEquals("Sup F1 4S 120.0 40.0", e.at("/lines/0/label").asText() + " " + e.at("/lines/2/personalAccountNumber").asText() + " "
                + e.at("/lines/2/credit").asDouble() + " " + e.at("/lines/0/analytics/1/amount").asDouble());
        // With the TVA part pointing at an index the document lacks, nothing is generated and the
        // body is empty.
        assertEquals("", generate("1", PARTS.replace("TVA", "none")));
        assertEquals("F2", call("POST", "Accounts/getLabelFromFormat", "{'idDocument':'" + D + "2','thirdPartID':'" + T + "','parentTemplateID':'x','ledger':{'labelFormat':'{INV}'}}"));
        assertTrue(call("GET", "Accounts/getLabelVariables/x", null).contains("THIRDPART_NAME"));
        assertEquals("1", call("GET", "AnalyticalBreakdown/removeBuyerAnalyticalBreakdown/" + B, null));
    }

    @Test
    public void bundleExportsWithEachTemplateKind() throws Exception {
        analytics();
        generate("1", PARTS);
        generate("2", PARTS);
        // The current bundle for buyer, period and ledger HA holds the two entries just generated.
        JsonNode bundle = Json.parse(call("POST", "Accounts/getCurrentBundle", "{'buyer':'" + B + "','financial':" + P + ",'ledger':{'code':'HA'}}"));
        // id keeps the last template created so it can be deleted after the loop.
        String status = "Accounts/setExportBundleStatus/" + bundle.get("id").asText() + "?status=", id = null;
        // Each case is a template fragment closed into the request JSON, paired with a regex for
        // the exported file. Pieces start at 7. The 61 line becomes one row per section, and ".*"
        // skips the rest of document 1 up to piece 8.
        String[][] cases = {{"TxtCSV','columns':['PIECE_NUMBER_ENTRY_VARIABLE','PERSONALACCOUNT_OR_ACCOUNT_VARIABLE','CREDIT_VARIABLE','INV','ACCOUNT_LABEL','ANALYTIC_SECTION_NAME']",
                "7;61;0.00;F1;Charges;One\r\n7;61;0.00;F1;Charges;Two\r\n7;44;0.00;F1;;\r\n7;4S;120.00;F1;;\r\n.*8;4S;12.60;F2;;\r\n"},
                {"SageOMC'", "HA \\d{8}61 {24}7 {12}Sup F1 {19}D {14}100.00\r\n.*"}, {"Script','script':'entries.map(function (e) { return e.pieceNumber; }).join()'", "7,8"}};
        for (String[] c : cases) {
            id = call("POST", "Accounts/editExportTemplate", "{'templateExport':{'name':'tpl','@type':'AccountingExportTemplate" + c[0] + "}}");
            call("POST", "Accounts/changeExportTemplateDefault", "{'id':'" + id + "'}");
            // The first five characters of the fragment (TxtCS, SageO, Scrip) must appear in the
            // stored template.
            assertTrue(call("GET", "Accounts/getExportTemplateByIdAndOutput/" + id + "?outputFile=true", null).contains(c[0].substring(0, 5)));
            String file = call("POST", "Accounts/exportBundle", Json.newObject().put("nbStartPiece", 7).set("bundle", bundle));
            // (?s) lets ".*" cross the CRLF line ends.
            assertTrue(file, file.matches("(?s)" + c[1]));
            if (c[0].startsWith("Sage")) {
                // The Sage file is imported back as accounts. The accounts then read 401, 44, 4S,
                // 61, sorted as text.
                upload(token, "/WSAccounts/importAccount", file, B, "importTemplate", call("POST", "Accounts/editImportTemplates", "{'templateImport':{'@type':'AccountsTemplateImportSageOMC'}}"));
                await(ProgressionIndicator.TYPE.ImportAccounts);
                assertEquals("[401, 44, 4S, 61]", Json.parse(call("GET", "Accounts/getAccountGET/" + B + "?sortField=accountNumber", null)).findValuesAsText("accountNumber").toString());
            }
            // FAILED leaves both entries unexported, so the same bundle can be exported with the
            // next template. The count of 2 below shows this.
            call("GET", status + "FAILED", null);
        }
        assertTrue(call("GET", "Accounts/getExportTemplates?type=AccountingExportTemplateScript", null).contains("@type\":\"AccountingExportTemplateScript"));
        call("DELETE", "Accounts/deleteExportTemplate/" + id, null);
        assertEquals("Cannot export empty bundle", call("POST", "Accounts/exportBundle", "{'nbStartPiece':1,'bundle':{}}"));
        assertEquals("2", call("GET", "Accounts/getNbUnexportedEntriesFromBuyer/" + B, null));
        // Only SUCCESS marks the entries exported, dropping the count to 0 and listing the bundle
        // as EXPORTED.
        call("GET", status + "SUCCESS", null);
        assertEquals("0", call("GET", "Accounts/getNbUnexportedEntriesFromBuyer/" + B, null));
        assertTrue(call("POST", "Accounts/getBundles", "{'buyer':'" + B + "','page':0,'limit':5}").contains("EXPORTED"));
    }
}
