import akka.stream.Materializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.BeforeClass;
import org.junit.Test;
import play.libs.Json;
import play.mvc.Result;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.contentAsString;

public class BundlesTest extends TestApp {
    static final String B = new ObjectId().toHexString(), T = new ObjectId().toHexString(), D1 = new ObjectId().toHexString(), D2 = new ObjectId().toHexString();
    static final String PARTS = "[{'accountNumber':'6061','meaning':'DEBIT','indexID':'HT'},{'accountNumber':'44566','meaning':'DEBIT','indexID':'TVA'},"
            + "{'accountNumber':'401','personalAccount':true,'meaning':'CREDIT','indexID':'TTC'}]";
    static String token;

    @BeforeClass
    public static void startApp() throws Exception {
        start(db -> {
            db.getCollection("buyers").insertOne(new Document("_id", new ObjectId(B)).append("name", "Acme")
                    .append("ledgers", List.of(new Document("code", "HA").append("name", "Achats").append("labelFormat", "{THIRDPART_NAME} {INV}")))
                    .append("financialPeriods", List.of(new Document("startDate", "2000-01-01T00:00:00.000Z").append("endDate", "2100-01-01T00:00:00.000Z"))));
            db.getCollection("thirdParts").insertOne(new Document("_id", new ObjectId(T)).append("name", "Supplier").append("buyerID", B).append("personalAccount", "401SUP"));
            for (String[] d : new String[][]{{D1, "F1", "100", "20", "120"}, {D2, "F2", "10,5", "2,1", "12,6"}}) {
                db.getCollection("documents").insertOne(new Document("_id", new ObjectId(d[0])).append("buyer", new Document("id", B))
                        .append("indexes", new Document("INV", d[1]).append("HT", d[2]).append("TVA", d[3]).append("TTC", d[4])));
            }
        });
        token = login();
    }

    static JsonNode json(String pText) {
        return Json.parse(pText.replace('\'', '"'));
    }

    static String file(Result pResult) {
        return contentAsString(pResult, app.injector().instanceOf(Materializer.class));
    }

    static Result post(String pUri, String pBody) {
        return call("POST", pUri, token, json(pBody));
    }

    static String generate(String pDoc, String pParts) {
        return contentAsString(post("/WSAccounts/generateAccountEntry", "{'idDocument':'" + pDoc + "','thirdPartID':'" + T + "','templateAEParts':" + pParts + "}"));
    }

    @Test
    public void entriesAreBuiltBalancedAndLabelled() {
        JsonNode entry = Json.parse(generate(D1, PARTS)).get(0);
        assertEquals("HA", entry.at("/ledger/code").asText());
        assertEquals("401SUP", entry.at("/lines/2/personalAccountNumber").asText());
        assertEquals(120, entry.at("/lines/2/credit").asDouble(), 0);
        assertEquals("Supplier F1", entry.at("/lines/0/label").asText());
        assertEquals("", generate(D1, "[{'accountNumber':'6061','meaning':'DEBIT','indexID':'HT'},{'accountNumber':'401','meaning':'CREDIT','indexID':'TTC'}]"));
        assertEquals("Supplier F2", contentAsString(post("/WSAccounts/getLabelFromFormat", "{'idDocument':'" + D2 + "','thirdPartID':'" + T
                + "','parentTemplateID':'x','ledger':{'labelFormat':'{THIRDPART_NAME} {INV}'}}")));
        assertTrue(contentAsString(call("GET", "/WSAccounts/getLabelVariables/x", token, null)).contains("THIRDPART_NAME"));
    }

    @Test
    public void analyticalBreakdownSplitsALineOverTwoSections() {
        assertEquals("OK", contentAsString(post("/WSAnalyticalBreakdown/addAnalyticalBreakdownPartToBuyer/" + B, "{'planCode':'P','ventilationClass':'6',"
                + "'section':[{'code':'S1'},{'code':'S2'}],'ventilateGrid':{'@type':'VentilateGridPercent','percents':{'S1':60,'S2':40}}}")));
        assertEquals("AnalyticalBreakdown", Json.parse(contentAsString(call("GET", "/WSAnalyticalBreakdown/getAnalyticalBreakdown/" + B, token, null))).get("@type").asText());
        JsonNode line = Json.parse(contentAsString(post("/WSAccounts/autoApplyAnalyticalBreakDown", "{'buyerID':'" + B + "','accountEntryLine':{'accountNumber':'6061','debit':10.01}}")));
        assertEquals(6.01, line.at("/analytics/0/amount").asDouble(), 0);
        assertEquals(4.0, line.at("/analytics/1/amount").asDouble(), 0);
        assertEquals("1", contentAsString(call("GET", "/WSAnalyticalBreakdown/removeBuyerAnalyticalBreakdown/" + B, token, null)));
    }

    @Test
    public void exportTemplatesRoundTrip() {
        String id = contentAsString(post("/WSAccounts/editExportTemplate", "{'templateExport':{'@type':'AccountingExportTemplateSageOMC','name':'omc'}}"));
        assertEquals("AccountingExportTemplateSageOMC", Json.parse(contentAsString(call("GET", "/WSAccounts/getExportTemplates?type=AccountingExportTemplateSageOMC", token, null))).at("/0/@type").asText());
        assertTrue(file(call("GET", "/WSAccounts/getExportTemplateByIdAndOutput/" + id + "?outputFile=true", token, null)).contains("\"name\":\"omc\""));
        assertTrue(contentAsString(call("GET", "/WSAccounts/getVariablesToBind", token, null)).contains("LEDGER_CODE"));
        assertEquals(200, call("DELETE", "/WSAccounts/deleteExportTemplate/" + id, token, null).status());
        assertEquals("", contentAsString(call("GET", "/WSAccounts/getExportTemplateById/" + id, token, null)));
    }

    @Test
    public void bundleExportsWithEachTemplateKind() {
        generate(D1, PARTS);
        generate(D2, PARTS);
        JsonNode bundle = Json.parse(contentAsString(post("/WSAccounts/getCurrentBundle", "{'buyer':'" + B + "','financial':{'startDate':'2000-01-01T00:00:00.000Z','endDate':'2100-01-01T00:00:00.000Z'},'ledger':{'code':'HA','name':'Achats'}}")));
        assertEquals(2, bundle.get("listAccountEntries").size());
        String csv = "{'@type':'AccountingExportTemplateTxtCSV','name':'csv','separator':';','columns':['PIECE_NUMBER_ENTRY_VARIABLE','PERSONALACCOUNT_OR_ACCOUNT_VARIABLE','DEBIT_VARIABLE','CREDIT_VARIABLE']}";
        String sage = "{'@type':'AccountingExportTemplateSageOMC','name':'omc'}";
        String script = "{'@type':'AccountingExportTemplateScript','name':'js','script':'var s = \\'\\'; for each (var e in entries) s += e.pieceNumber + \\'|\\'; s'}";
        String[][] cases = {{csv, "7;6061;100.00;0.00\r\n7;44566;20.00;0.00\r\n7;401SUP;0.00;120.00\r\n8;6061;10.50;0.00\r\n"},
                {sage, "HA " }, {script, "7|8|"}};
        for (String[] c : cases) {
            String id = contentAsString(post("/WSAccounts/editExportTemplate", "{'templateExport':" + c[0] + "}"));
            post("/WSAccounts/changeExportTemplateDefault", "{'id':'" + id + "'}");
            ObjectNode body = Json.newObject().put("nbStartPiece", 7).set("bundle", bundle);
            String file = file(call("POST", "/WSAccounts/exportBundle", token, body));
            assertTrue(file, file.startsWith(c[1]));
            assertEquals(200, call("GET", "/WSAccounts/setExportBundleStatus/" + bundle.get("id").asText() + "?status=FAILED", token, null).status());
        }
        assertTrue(contentAsString(call("POST", "/WSAccounts/exportBundle", token, json("{'nbStartPiece':1,'bundle':{'listAccountEntries':[]}}"))).contains("empty"));
        assertEquals("2", contentAsString(call("GET", "/WSAccounts/getNbUnexportedEntriesFromBuyer/" + B, token, null)));
        assertEquals(200, call("GET", "/WSAccounts/setExportBundleStatus/" + bundle.get("id").asText() + "?status=SUCCESS", token, null).status());
        assertEquals("0", contentAsString(call("GET", "/WSAccounts/getNbUnexportedEntriesFromBuyer/" + B, token, null)));
    }
}
