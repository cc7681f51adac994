import akka.stream.javadsl.*;
import akka.util.ByteString;
import com.drarotro.common.utils.ProgressionIndicator;
import com.drarotro.easycapture.core.accounting.configuration.GeneralAccountingConfiguration;
import com.drarotro.easycapture.core.accounting.entries.TemplateAccountEntry;
import com.drarotro.easycapture.core.model.part.*;
import com.drarotro.easycapture.core.services.corporate.*;
import com.fasterxml.jackson.databind.JsonNode;
import org.bson.Document;
import org.junit.*;
import play.libs.Json;
import play.mvc.Http.MultipartFormData.*;
import play.mvc.*;

import java.nio.file.Files;
import java.sql.DriverManager;
import java.util.*;

import static com.drarotro.common.utils.ProgressionIndicator.TYPE.*;
import static org.junit.Assert.assertEquals;
import static play.test.Helpers.*;

public class AccountingTest extends TestApp {
    static String tk;
    static int n;

    @BeforeClass
    public static void startApp() throws Exception {
        start(db -> {
        });
        tk = login();
    }

    static String s(String m, String u, String body) {
        Result r = call(m, u.startsWith("/") ? u : "/WSAccounts/" + u, tk, body == null ? null : Json.parse(body.replace('\'', '"')));
        return r.status() + contentAsString(r, app.asScala().materializer());
    }

    static String post(String u, String body) {
        return s("POST", u, body).substring(3);
    }

    static JsonNode get(String u) {
        return Json.parse(s("GET", u, null).substring(3));
    }

    static String buyer() {
        return post("/WSThirdParts/editBuyerList", "{'buyer':{'name':'b" + n++ + "'}}");
    }

    static String tpl(String t, String body) {
        return post("editImportTemplates", "{'templateImport':{'name':'tpl','@type':'AccountsTemplateImport" + t + "'" + body + "}}");
    }

    static int up(String u, String file, String... kv) throws Exception {
        List<Part<Source<ByteString, ?>>> parts = new ArrayList<>();
        for (int i = 0; i < kv.length; i += 2) parts.add(new DataPart(kv[i], kv[i + 1]));
        if (file != null) parts.add(new FilePart<>("file", "f", "text/plain", FileIO.fromPath(Files.writeString(Files.createTempFile("a", ""), file))));
        return route(app, new Http.RequestBuilder().method("POST").uri("/WSAccounts/" + u).header("Host", "localhost").header("token", tk)
                .bodyMultipart(parts, play.libs.Files.singletonTemporaryFileCreator(), app.asScala().materializer())).status();
    }

    static String await(ProgressionIndicator.TYPE t) throws Exception {
        var p = context().getProgressionIndicatorFromType(t).getProgressions().values();
        for (int i = 0; i < 100 && !p.stream().allMatch(ProgressionIndicator.Progression::isFinished); i++) Thread.sleep(100);
        return p.iterator().next().getResult();
    }

    static IThirdPartService parts() throws Exception {
        return app.injector().instanceOf(IThirdPartServiceFactory.class).create(context());
    }

    @Test
    public void accounts() {
        String b = buyer(), q = "getAccount/" + b + "?accountNumber=", a = "{'accounts':[{'buyerID':'" + b + "','accountNumber':'606','label':'Gen'},{'buyerID':'" + b
                + "','accountNumber':'401D','type':'PERSONAL','collectiveAccountNumber':'401'}],'createNewSupliers':true,'changeAccountIfExist':";
        assertEquals("400500", s("POST", "editAccounts", "{'accounts':[]}").substring(0, 3) + s("POST", "editAccounts", a.replaceAll("\\[.*]", "[{}]") + "1}").substring(0, 3));
        post("editAccounts", a + "0}");
        post("editAccounts", a.replace("Gen", "Oth") + "0}");
        String l = get(q + "606").get("label").asText();
        post("editAccounts", a.replace("Gen", "Oth") + "1}");
        String tp = get(q + "401D&isPersonalAccount=true").get("thirdPartID").asText(), g = get(q + "606").get("id").asText();
        s("GET", "refreshCollectiveAccount/" + b, null);
        assertEquals("Gen Oth 401D 1 0 1 401", l + " " + get(q + "606").get("label").asText() + " " + get("/WSThirdParts/getThirdPart/" + tp).get("personalAccount").asText()
                + " " + get("/WSThirdParts/getThirdPartGET/" + b).get("count") + " " + get("getAccountGET/" + b + "?textToSearch=01D&searchMode=START_WITH").get("count")
                + " " + Json.parse(post("getAccountJSON", "{'buyerId':'" + b + "','textToSearch':'01D','searchMode':'CONTAINS'}")).get("count")
                + " " + get("getCollectivesAccounts/" + b).findValuesAsText("accountNumber").get(0));
        assertEquals("606", get("setPersonalAccountToThirdPart/" + tp + "/" + g).get("personalAccount").asText());
        assertEquals("200 500", s("DELETE", "deleteAccount/" + g, null) + " " + s("DELETE", "deleteAccount/x", null).substring(0, 3));
        s("DELETE", "deleteAccounts/" + b, null);
        assertEquals(0, get("getAccountGET/" + b).get("count").asInt());
    }

    @Test
    public void importTemplates() throws Exception {
        String c = tpl("TxtCSV", ""), o = tpl("SageOMC", "");
        post("changeImportTemplateDefault", "{'id':'" + c + "'}");
        String caip = s("GET", "getImportTemplateByIdAndOutput/" + c + "?outputFile=true", null).substring(3);
        up("importImportTemplate", caip);
        JsonNode all = get("getAllImportTemplates"), copy = all.get(all.size() - 1);
        assertEquals(caip.replace(c, copy.get("id").asText()).replace("true", "false"), copy.toString());
        s("DELETE", "deleteImportTemplate/" + o, null);
        assertEquals(c + "[] 500", get("getDefaultImportTemplates").get("id").asText() + get("getImportTemplates?type=AccountsTemplateImportSageOMC") + " "
                + s("GET", "getImportTemplateById/" + o, null).substring(0, 3));
    }

    @Test
    public void importAccounts() throws Exception {
        String b = buyer(), q = "getAccountGET/" + b;
        up("importAccount", "n;l;c\n401A;A;401\n401B;B;401\n", "buyer", b, "importTemplate", tpl("TxtCSV", ",'headerLines':1,'collectiveAccountColumn':2"), "importType", "PERSONAL");
        assertEquals("2 2", await(ImportAccounts) + " " + get("/WSThirdParts/getThirdPartGET/" + b).get("count"));
        up("importAccount", "<a><c n='601'><l>Ach</l></c></a>", "buyer", b, "importTemplate", tpl("XML", ",'accountXPath':'/a/c','accountNumberXPath':'@n','labelXPath':'l'"));
        assertEquals("1 [A, Ach, B]", await(ImportAccounts) + " " + get(q + "?sortField=label").findValuesAsText("label"));
        DriverManager.getConnection("jdbc:h2:mem:a;DB_CLOSE_DELAY=-1").createStatement()
                .execute("create table t(accountNumber varchar, label varchar, type varchar, collectiveAccountNumber varchar);insert into t values('512','B',null,null)");
        up("importAccount", null, "buyer", b, "importTemplate", tpl("BDDSQL", ",'url':'jdbc:h2:mem:a','query':'select * from t'"), "deleteAccountsBeforeImport", "true");
        assertEquals("1 [512] 400", await(ImportAccounts) + " " + get(q).findValuesAsText("accountNumber") + " " + up("importAccount", null, "buyer", b));
    }

    @Test
    public void fecAnalysis() throws Exception {
        String b = buyer(), fec = "JournalCode|EcritureNum|CompteNum|CompAuxNum|CompAuxLib|EcritureLib|Debit|Credit\nAC|1|401|FD|Dup|Dup|0|120\nAC|1|606||||120|0\n"
                + "AC|2|401|FM|Mar|Mar|0|50\nAC|2|613||||50|0\n";
        up("analyzeFECFile", fec, "buyer", b);
        String r = await(FECAnalyzer), tp = get("getAccount/" + b + "?accountNumber=FD&isPersonalAccount=true").get("thirdPartID").asText();
        JsonNode t = get("/WSThirdParts/getThirdPart/" + tp);
        assertEquals("2 [FD, 606] [CREDIT, DEBIT] 400", r + " " + t.findValuesAsText("accountNumber") + " " + t.findValuesAsText("meaning") + " " + up("analyzeFECFile", fec));
        parts().changeTemplateAccountEntry(tp, List.of(new TemplateAccountEntry()));
        for (String override : new String[]{"false", "true"}) {
            up("analyzeFECFile", fec, "buyer", b, "overrideTemplate", override);
            await(FECAnalyzer);
            assertEquals(override.equals("true") ? "Dup" : null, parts().getThirdPartById(tp).getTemplateAccountEntry().get(0).getName());
        }
        assertEquals(2, get("/WSThirdParts/getThirdPartGET/" + b).get("count").asInt());
    }

    @Test
    public void periodsAndLedgers() throws Exception {
        String b = buyer(), p = "{'buyerID':'" + b + "','financialPeriod':{'startDate':'2024-01-01T00:00:00.000Z'},'ledger':{'code':'";
        assertEquals("200500", s("POST", "editFinancialPeriod", p + "AC'}}").substring(0, 3) + s("POST", "editFinancialPeriod", p + "AC'}}").substring(0, 3));
        post("editLedger", p + "AC'}}");
        JsonNode buyer = get("/WSThirdParts/getBuyer/" + b);
        for (String l : new String[]{"AC", "AC", "VT"}) context().getDatabase().getCollection("accountEntries").insertOne(Document.parse((p + l + "'}}").replace('\'', '"')));
        assertEquals("[AC] 1 2 1", buyer.get("ledgers").findValuesAsText("code") + " " + buyer.get("financialPeriods").size() + " "
                + get("getAllLedgerFromBuyer/" + b).size() + " " + get("getAllFinancialPeriodFromBuyer/" + b).size());
    }

    @Test
    public void accountingConfiguration() throws Exception {
        assertEquals("200", s("GET", "getAccountingConfiguration", null));
        String b = buyer(), own = buyer();
        IBuyerService bs = app.injector().instanceOf(IBuyerServiceFactory.class).create(context());
        Buyer o = bs.getBuyerByID(own);
        o.setAccountingConfiguration(new GeneralAccountingConfiguration());
        o.getAccountingConfiguration().setAccountingTypeConfigs(List.of());
        bs.editBuyer(o);
        ThirdPart t = new ThirdPart();
        t.setBuyerID(b);
        String tp = parts().addThirdPart(t).getIdString(), id = post("editAccountingConfiguration", "{'applyDiscountRate':true}");
        assertEquals(id + " true false true", get("getAccountingConfiguration").get("id").asText() + " " + bs.getBuyerByID(b).getAccountingConfiguration().getApplyDiscountRate()
                + " " + bs.getBuyerByID(own).getAccountingConfiguration().getApplyDiscountRate() + " " + parts().getThirdPartById(tp).isDiscountRateGeneration());
    }
}
