import akka.stream.Materializer;
import com.fasterxml.jackson.databind.JsonNode;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.BeforeClass;
import org.junit.Test;
import play.libs.Json;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.contentAsString;

public class BundlesTest extends TestApp {
    static final String B = "5f00000000000000000000b1", T = "5f00000000000000000000c1", D = "5f00000000000000000000d", P = "{'startDate':'2000-01-01T00:00:00.000Z','endDate':'2100-01-01T00:00:00.000Z'}";
    static final String PARTS = "[{'accountNumber':'6061','meaning':'DEBIT','indexID':'HT'},{'accountNumber':'445','meaning':'DEBIT','indexID':'TVA'},"
            + "{'accountNumber':'401','personalAccount':true,'meaning':'CREDIT','indexID':'TTC'}]";
    static String token;

    @BeforeClass
    public static void startApp() throws Exception {
        start(db -> {
            db.getCollection("buyers").insertOne(new Document("_id", new ObjectId(B)).append("ledgers", List.of(new Document("code", "HA")
                    .append("labelFormat", "{THIRDPART_NAME} {INV}"))).append("financialPeriods", List.of(Document.parse(P))));
            db.getCollection("thirdParts").insertOne(new Document("_id", new ObjectId(T)).append("name", "Sup").append("personalAccount", "401SUP"));
            for (String d : new String[]{"1 100 20 120", "2 10,5 2,1 12,6"}) {
                String[] v = d.split(" ");
                db.getCollection("documents").insertOne(new Document("_id", new ObjectId(D + v[0])).append("buyer", new Document("id", B))
                        .append("indexes", new Document("INV", "F" + v[0]).append("HT", v[1]).append("TVA", v[2]).append("TTC", v[3])));
            }
        });
        token = login();
    }

    static String call(String pMethod, String pUri, JsonNode pBody) {
        return contentAsString(call(pMethod, "/WS" + pUri, token, pBody), app.injector().instanceOf(Materializer.class));
    }

    static String post(String pUri, String pBody) {
        return call("POST", pUri, Json.parse(pBody.replace('\'', '"')));
    }

    static String generate(String pDoc, String pParts) {
        return post("Accounts/generateAccountEntry", "{'idDocument':'" + D + pDoc + "','thirdPartID':'" + T + "','templateAEParts':" + pParts + "}");
    }

    @Test
    public void entriesLabelsAndAnalytics() {
        post("AnalyticalBreakdown/addAnalyticalBreakdownPartToBuyer/" + B, "{'planCode':'P','ventilationClass':'6','section':[{'code':'S1'},{'code':'S2'}],"
                + "'ventilateGrid':{'@type':'VentilateGridPercent','percents':{'S1':60,'S2':40}}}");
        assertTrue(call("GET", "AnalyticalBreakdown/getAnalyticalBreakdown/" + B, null).contains("\"@type\":\"AnalyticalBreakdown\""));
        JsonNode e = Json.parse(generate("1", PARTS)).get(0);
        assertEquals("Sup F1 401SUP 120.0 40.0", e.at("/lines/0/label").asText() + " " + e.at("/lines/2/personalAccountNumber").asText() + " "
                + e.at("/lines/2/credit").asDouble() + " " + e.at("/lines/0/analytics/1/amount").asDouble());
        assertEquals("", generate("1", PARTS.replace("TVA", "none")));
        assertEquals("Sup F2", post("Accounts/getLabelFromFormat", "{'idDocument':'" + D + "2','thirdPartID':'" + T + "','parentTemplateID':'x','ledger':{'labelFormat':'{THIRDPART_NAME} {INV}'}}"));
        assertTrue(call("GET", "Accounts/getLabelVariables/x", null).contains("THIRDPART_NAME"));
        assertEquals("1", call("GET", "AnalyticalBreakdown/removeBuyerAnalyticalBreakdown/" + B, null));
    }

    @Test
    public void bundleExportsWithEachTemplateKind() {
        generate("1", PARTS);
        generate("2", PARTS);
        JsonNode bundle = Json.parse(post("Accounts/getCurrentBundle", "{'buyer':'" + B + "','financial':" + P + ",'ledger':{'code':'HA'}}"));
        String[][] cases = {{"TxtCSV','columns':['PIECE_NUMBER_ENTRY_VARIABLE','PERSONALACCOUNT_OR_ACCOUNT_VARIABLE','CREDIT_VARIABLE']", "7;6061;0.00\r\n7;445;0.00\r\n7;401SUP;120.00\r\n8;6061;0.00\r\n8;445;0.00\r\n8;401SUP;12.60\r\n"},
                {"SageOMC'", "HA \\d{8}6061 {22}7 {12}Sup F1 {19}D {14}100.00\r\n.*"}, {"Script','script':'entries.map(function (e) { return e.pieceNumber; }).join(\\'|\\')'", "7\\|8"}};
        String id = null;
        for (String[] c : cases) {
            id = post("Accounts/editExportTemplate", "{'templateExport':{'name':'tpl','@type':'AccountingExportTemplate" + c[0] + "}}");
            post("Accounts/changeExportTemplateDefault", "{'id':'" + id + "'}");
            assertTrue(call("GET", "Accounts/getExportTemplateByIdAndOutput/" + id + "?outputFile=true", null).contains(c[0].substring(0, 5)));
            String file = call("POST", "Accounts/exportBundle", Json.newObject().put("nbStartPiece", 7).set("bundle", bundle));
            assertTrue(file, file.matches("(?s)" + c[1]));
            call("GET", "Accounts/setExportBundleStatus/" + bundle.get("id").asText() + "?status=FAILED", null);
        }
        assertTrue(call("GET", "Accounts/getExportTemplates?type=AccountingExportTemplateScript", null).contains("\"@type\":\"AccountingExportTemplateScript\""));
        call("DELETE", "Accounts/deleteExportTemplate/" + id, null);
        assertEquals("", call("GET", "Accounts/getExportTemplateById/" + id, null));
        assertEquals("Cannot export empty bundle", post("Accounts/exportBundle", "{'nbStartPiece':1,'bundle':{'listAccountEntries':[]}}"));
        assertEquals("2", call("GET", "Accounts/getNbUnexportedEntriesFromBuyer/" + B, null));
        call("GET", "Accounts/setExportBundleStatus/" + bundle.get("id").asText() + "?status=SUCCESS", null);
        assertEquals("0", call("GET", "Accounts/getNbUnexportedEntriesFromBuyer/" + B, null));
        assertTrue(post("Accounts/getBundles", "{'buyer':'" + B + "','page':0,'limit':5}").contains("\"state\":\"EXPORTED\""));
    }
}
