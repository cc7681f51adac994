import com.drarotro.easycapture.core.dao.bean.DocumentBeanDaoFactory;
import com.drarotro.easycapture.core.dao.user.UserDAOFactory;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.services.dms.DMSService;
import com.drarotro.easycapture.core.services.dms.IDMSServiceFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.mongodb.client.model.Filters;
import org.bson.Document;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import play.libs.Json;
import play.mvc.Http;
import play.test.Helpers;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.contentAsString;

public class DMSTest extends TestApp {
    static Process dms;
    static String url;

    @BeforeClass
    public static void startApp() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        url = "http://127.0.0.1:" + port;
        dms = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "stubs/dms/DmsServer.java", "" + port, "stubs/dms/seed.json").inheritIO().start();
        await(() -> {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        start(db -> db.getCollection("dmsConfig").insertOne(Document.parse("{url:'" + url + "',login:'capture',password:'capture',inputs:[{idFolder:'inbox',buyerID:'b1'}]}")));
        context().getDatabase().getCollection("users").insertMany(List.of(Document.parse("{'@type':'DMSUser',login:'jdoe',fullName:'John Doe',idDMSUser:'u2'}"),
                    Document.parse("{'@type':'DMSUser',login:'ghost',fullName:'Ghost',idDMSUser:'u9'}")));
    }

    @AfterClass
    public static void stopDms() {
        dms.destroy();
    }

    static void await(BooleanSupplier pDone) throws InterruptedException {
        for (int i = 0; i < 600 && !pDone.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(pDone.getAsBoolean());
    }

    static String token(String pLogin) throws Exception {
        String token = UUID.randomUUID().toString();
        context().getAuthenticationContext().register(token, app.injector().instanceOf(UserDAOFactory.class).create(context()).findOne(Filters.eq("login", pLogin)));
        return token;
    }

    static JsonNode dmsCall(String pMethod, String pPath, String pBody) throws Exception {
        return ((DMSService) app.injector().instanceOf(IDMSServiceFactory.class).create(context())).call(pMethod, pPath, pBody == null ? null : Json.parse(pBody));
    }

    static String get(String pUri, String pToken, int pStatus) {
        var r = call("GET", pUri, pToken, null);
        assertEquals(pStatus, r.status());
        return contentAsString(r);
    }

    static String post(String pUri, String pToken, String pBody, int pStatus) {
        var r = call("POST", pUri, pToken, Json.parse(pBody));
        assertEquals(pStatus, r.status());
        return contentAsString(r);
    }

    static DocumentBean document(String pIdDMS) throws Exception {
        DocumentBean doc = new DocumentBean();
        doc.setFileName("scan.pdf");
        doc.getDocumentOutputs().setIDDMS(pIdDMS);
        app.injector().instanceOf(DocumentBeanDaoFactory.class).create(context()).save(doc);
        File file = new File(context().getDataFolder(), "documents/" + doc.getIdString() + "/scan.pdf");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), "%PDF");
        return doc;
    }

    @Test
    public void configurationAndTypes() throws Exception {
        String t = login();
        context().getDatabase().getCollection("dmsConfig").deleteMany(new Document());
        get("/WSDMS/getDMSConfig", t, 500);
        get("/WSDMS/checkConnexion", t, 500);
        post("/WSDMS/saveDMSConfig", t, "{\"url\":\"" + url + "\",\"login\":\"capture\",\"password\":\"capture\",\"inputs\":[{\"idFolder\":\"inbox\",\"buyerID\":\"b1\"}]}", 200);
        assertEquals(url, Json.parse(get("/WSDMS/getDMSConfig", t, 200)).get("url").asText());
        assertEquals("Connexion OK", get("/WSDMS/checkConnexion", t, 200));
        assertEquals("Invoice", Json.parse(get("/WSDMS/getDMSTypes", t, 200)).get(0).get("nameType").asText());
        assertEquals("approver", Json.parse(get("/WSDMS/getTypeVariables/t-invoice", t, 200)).get(0).get("name").asText());
        get("/WSDMS/getTypeVariables/nope", t, 500);
        get("/WSDMS/getDMSMetadatas/nope", t, 500);
        String invoice = get("/WSDMS/getDMSMetadatas/t-invoice", t, 200);
        JsonNode bind = Json.parse(post("/WSDMS/buildNewDMSMapping", t, "{\"DMSType\":" + invoice + ",\"DocTypeID\":\"d1\"}", 200));
        assertEquals("d1", bind.get("docTypeID").asText());
        assertEquals(5, bind.get("mappings").size());
        JsonNode saved = Json.parse(post("/WSDMS/saveType", t, "{\"nameType\":\"Receipt\",\"mappings\":[{\"name\":\"total\",\"type\":\"number\"}]}", 200));
        assertEquals("Receipt", dmsCall("GET", "/types/" + saved.get("idType").asText(), null).get("nameType").asText());
        post("/WSDMS/createOBTypeFromDMSTypes", t, "{\"DMSTypes\":[" + get("/WSDMS/getDMSMetadatas/t-contract", t, 200) + "]}", 200);
        JsonNode binds = Json.parse(get("/WSDMS/getDMSConfig", t, 200)).get("dmsTypes");
        assertEquals("Receipt", binds.get(0).get("nameType").asText());
        assertEquals("party", binds.get(1).get("mappings").get(0).get("indexName").asText());
        assertEquals("Contract", context().getDatabase().getCollection("documentTypes")
                .find(Filters.eq("_id", new org.bson.types.ObjectId(binds.get(1).get("docTypeID").asText()))).first().getString("name"));
    }

    @Test
    public void content() throws Exception {
        String t = login();
        assertEquals("[Capture Service, Anna Smith]", Json.parse(get("/WSDMS/getDMSUsers", t, 200)).findValuesAsText("fullName").toString());
        assertEquals("w1", Json.parse(get("/WSDMS/getDMSWorkflow", t, 200)).get(0).get("id").asText());
        String id = Json.parse(post("/WSDMS/createDMSFolder", t, "{\"DMSFolder\":{\"name\":\"New\"},\"DMSParentFolder\":{\"idDMS\":\"root\"}}", 200)).get("idDMS").asText();
        assertEquals(id, Json.parse(post("/WSDMS/createDMSFolder", t, "{\"DMSFolder\":{\"idDMS\":\"" + id + "\",\"name\":\"Renamed\"}}", 200)).get("idDMS").asText());
        JsonNode root = Json.parse(get("/WSDMS/getDMSItems/_", t, 200));
        assertEquals("[Inbox, Archive, Renamed]", root.findValuesAsText("name").toString());
        assertEquals("DMSFolder", root.get(2).get("@type").asText());
        DocumentBean doc = document(null);
        post("/WSDMS/sendManually", t, "{\"idDMSType\":\"t-contract\",\"idDocument\":\"" + doc.getIdString() + "\",\"values\":[{\"id\":\"m-party\",\"value\":\"ACME\"}]}", 200);
        var docs = context().getDatabase().getCollection("documents");
        await(() -> docs.countDocuments(Filters.eq("_id", doc.getId())) == 0);
        JsonNode sent = Json.parse(get("/WSDMS/getDMSItems/_", t, 200)).findParent("idType");
        assertEquals("ACME", sent.get("values").get(0).get("value").asText());
        assertEquals("%PDF", new String(((DMSService) app.injector().instanceOf(IDMSServiceFactory.class).create(context()))
                .send("GET", "/documents/" + sent.get("idDMS").asText() + "/content", null).body()));
        dmsCall("POST", "/documents", "{\"idType\":\"t-contract\",\"idParent\":\"inbox\",\"name\":\"in.pdf\",\"content\":\"JVBERg==\"}");
        assertEquals("1", get("/WSDMS/absorbDocuments/b1", t, 200));
        await(() -> docs.countDocuments(Filters.eq("fileName", "in.pdf")) == 1);
        await(() -> get("/WSDMS/getDMSItems/inbox", t, 200).equals("[]"));
    }

    @Test
    public void commentsAndTasks() throws Exception {
        JsonNode dmsDoc = dmsCall("POST", "/documents", "{\"idType\":\"t-invoice\",\"idParent\":\"archive\",\"content\":\"\"}");
        String d = document(dmsDoc.get("idDMS").asText()).getIdString(), w = document(null).getIdString(), j = token("jdoe");
        String comment = "{\"idDocument\":\"" + d + "\",\"dmsComment\":{\"text\":\"first\"}}";
        post("/WSDMS/saveComment", login(), comment, 403);
        post("/WSDMS/saveComment", token("ghost"), comment, 403);
        post("/WSDMS/saveComment", j, comment, 200);
        JsonNode c = Json.parse(get("/WSDMS/getComments/" + d, j, 200)).get(0);
        assertEquals("John Doe", c.get("author").asText());
        post("/WSDMS/saveComment", j, "{\"idDocument\":\"" + d + "\",\"dmsComment\":{\"id\":" + c.get("id") + ",\"text\":\"edited\"}}", 200);
        assertEquals("edited", Json.parse(get("/WSDMS/getComments/" + d, j, 200)).get(0).get("text").asText());
        post("/WSDMS/deleteComment", j, "{\"ids\":[\"" + c.get("id") + "\"]}", 200);
        assertEquals("[]", get("/WSDMS/getComments/" + d, j, 200));
        post("/WSDMS/saveComment", j, "{\"idDocument\":\"" + w + "\",\"dmsComment\":{\"text\":\"later\"}}", 200);
        assertEquals("later", Json.parse(get("/WSDMS/getComments/" + w, j, 200)).get(0).get("text").asText());
        JsonNode v = Json.parse(post("/WSDMS/validateDMSTask", j, "{\"dmsTaskValidation\":{\"idTask\":\"" + dmsDoc.get("idTask").asText() + "\",\"outcome\":\"approve\"}}", 200));
        assertEquals("OPEN", v.get("status").asText());
        assertEquals("Approve", v.get("step").asText());
    }

    @Test
    public void dmsUsersSignInThroughTheDMS() {
        for (String[] p : new String[][] {{"jdoe:jdoe", "403"}, {"jdoe:wrong", "401"}}) {
            assertEquals(Integer.parseInt(p[1]), Helpers.route(app, new Http.RequestBuilder().uri("/WSUsers/getTokenAuthentication").header("Host", "localhost")
                    .header("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString(p[0].getBytes()))).status());
        }
    }
}
