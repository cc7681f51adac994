/*
 * Tests the DMS integration against a separate Java process that runs stubs/dms/DmsServer.java as
 * a single source file. Setup reserves a free port, starts the process and waits for its
 * "listening" line. It then starts the application with a dmsConfig pointing at it and adds two
 * DMSUser records. Tests cover configuration and type mapping, folders and items, sending and
 * absorbing documents, comments and tasks, and sign-in. Helpers register tokens straight into the
 * authentication context and save document beans with a matching file on disk.
 */
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDaoFactory;
import com.drarotro.easycapture.core.dao.user.UserDAOFactory;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.services.dms.DMSService;
import com.drarotro.easycapture.core.services.dms.IDMSServiceFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.mongodb.client.model.Filters;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import play.libs.Json;
import play.mvc.Http;
import play.test.Helpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.contentAsString;

public class DMSTest extends TestApp {
    /**
     * Kept so stopDms can end the process after the class.
     */
    static Process dms;
    static String url;

    @BeforeClass
    public static void startApp() throws Exception {
        // The socket is closed before the DMS process binds the port, so the port is free only if
        // nothing else takes it in between.
        try (ServerSocket s = new ServerSocket(0)) {
            url = "http://127.0.0.1:" + s.getLocalPort();
        }
        dms = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "stubs/dms/DmsServer.java", url.substring(17)).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        var out = new BufferedReader(new InputStreamReader(dms.getInputStream()));
        // Blocks until the process prints a line containing "listening". If its output ends first,
        // readLine returns null and contains throws.
        while (!out.readLine().contains("listening")) {
        }
        start(db -> db.getCollection("dmsConfig").insertOne(Document.parse("{url:'" + url + "',login:'capture',password:'capture',inputs:[{idFolder:'inbox',buyerID:'b1'}]}")));
        // jdoe maps to DMS user u2 and ghost to u9. Comments from ghost are refused below.
        context().getDatabase().getCollection("users").insertMany(List.of(Document.parse("{'@type':'DMSUser',login:'jdoe',fullName:'John Doe',idDMSUser:'u2'}"),
                Document.parse("{'@type':'DMSUser',login:'ghost',fullName:'Ghost',idDMSUser:'u9'}")));
    }

    @AfterClass
    public static void stopDms() {
        dms.destroy();
    }

    /**
     * Polls every 100 ms up to 600 times, about a minute. The final assert fails the test if the
     * condition never held.
     */
    static void await(BooleanSupplier pDone) throws InterruptedException {
        for (int i = 0; i < 600 && !pDone.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(pDone.getAsBoolean());
    }

    /**
     * Registers a random UUID for the user found by login, without going through basic
     * credentials.
     */
    static String token(String pLogin) throws Exception {
        String token = UUID.randomUUID().toString();
        context().getAuthenticationContext().register(token, app.injector().instanceOf(UserDAOFactory.class).create(context()).findOne(Filters.eq("login", pLogin)));
        return token;
    }

    /**
     * The cast gives access to call and send for talking to the DMS directly.
     */
    static DMSService service() throws Exception {
        return (DMSService) app.injector().instanceOf(IDMSServiceFactory.class).create(context());
    }

    /** The answer of the call, whose status must be pStatus; JSON bodies are written with ' for ". */
    static String req(String pUri, String pToken, String pBody, int pStatus) {
        // A null body means GET, any body means POST.
        var r = call(pBody == null ? "GET" : "POST", "/WSDMS/" + pUri, pToken, pBody == null ? null : Json.parse(pBody.replace('\'', '"')));
        assertEquals(pStatus, r.status());
        return contentAsString(r);
    }

    static JsonNode json(String pUri, String pToken, String pBody) {
        return Json.parse(req(pUri, pToken, pBody, 200));
    }

    /**
     * Saves a bean named scan.pdf with an optional DMS id. It then writes "%PDF" to
     * documents/<id>/scan.pdf under the data folder, creating the folder first.
     */
    static String document(String pIdDMS) throws Exception {
        DocumentBean doc = new DocumentBean();
        doc.setFileName("scan.pdf");
        doc.getDocumentOutputs().setIDDMS(pIdDMS);
        app.injector().instanceOf(DocumentBeanDaoFactory.class).create(context()).save(doc);
        File file = new File(context().getDataFolder(), "documents/" + doc.getIdString() + "/scan.pdf");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), "%PDF");
        return doc.getIdString();
    }

    @Test
    public void configurationAndTypes() throws Exception {
        String t = login();
        context().getDatabase().getCollection("dmsConfig").deleteMany(new Document());
        // With the configuration deleted, reading it and checking the connection both fail with
        // 500.
        req("getDMSConfig", t, null, 500);
        req("checkConnexion", t, null, 500);
        req("saveDMSConfig", t, "{'url':'" + url + "','login':'capture','password':'capture','inputs':[{'idFolder':'inbox','buyerID':'b1'}]}", 200);
        assertEquals(url, json("getDMSConfig", t, null).get("url").asText());
        assertEquals("Connexion OK", req("checkConnexion", t, null, 200));
        assertEquals("Invoice", json("getDMSTypes", t, null).get(0).get("nameType").asText());
        assertEquals("approver", json("getTypeVariables/t-invoice", t, null).get(0).get("name").asText());
        req("getTypeVariables/nope", t, null, 500);
        // The raw metadata JSON of t-invoice is embedded as DMSType, and the mapping built for
        // DocTypeID d1 has five entries.
        JsonNode bind = json("buildNewDMSMapping", t, "{'DMSType':" + req("getDMSMetadatas/t-invoice", t, null, 200) + ",'DocTypeID':'d1'}");
        assertEquals("d1", bind.get("docTypeID").asText());
        assertEquals(5, bind.get("mappings").size());
        String idType = json("saveType", t, "{'nameType':'Receipt','mappings':[{'name':'total','type':'number'}]}").get("idType").asText();
        // The saved type is read back from the DMS itself, not through the application.
        assertEquals("Receipt", service().call("GET", "/types/" + idType, null).get("nameType").asText());
        assertEquals("total", json("buildNewDMSMapping", t, "{'DMSType':" + req("getDMSMetadatas/" + idType, t, null, 200) + ",'DocTypeID':'d1'}").at("/mappings/0/name").asText());
        // Creates a local document type from t-contract. It becomes the second binding after
        // Receipt, and its document type is named Contract.
        req("createOBTypeFromDMSTypes", t, "{'DMSTypes':[" + req("getDMSMetadatas/t-contract", t, null, 200) + "]}", 200);
        JsonNode binds = json("getDMSConfig", t, null).get("dmsTypes");
        assertEquals(idType, binds.get(0).get("idType").asText());
        assertEquals("party", binds.get(1).get("mappings").get(0).get("indexName").asText());
        assertEquals("Contract", context().getDatabase().getCollection("documentTypes")
                .find(Filters.eq("_id", new ObjectId(binds.get(1).get("docTypeID").asText()))).first().getString("name"));
    }

    @Test
    public void content() throws Exception {
        String t = login();
        assertEquals("[Capture Service, Anna Smith]", json("getDMSUsers", t, null).findValuesAsText("fullName").toString());
        assertEquals("w1", json("getDMSWorkflow", t, null).get(0).get("id").asText());
        String id = json("createDMSFolder", t, "{'DMSFolder':{'name':'New'},'DMSParentFolder':{'idDMS':'root'}}").get("idDMS").asText();
        // Sending an existing idDMS renames that folder and returns the same id.
        assertEquals(id, json("createDMSFolder", t, "{'DMSFolder':{'idDMS':'" + id + "','name':'Renamed'}}").get("idDMS").asText());
        JsonNode root = json("getDMSItems/_", t, null);
        assertEquals("[Inbox, Archive, Renamed]", root.findValuesAsText("name").toString());
        assertEquals("DMSFolder", root.get(2).get("@type").asText());
        String doc = document(null);
        // The local document has no DMS id yet. Once sent, it is removed from the local
        // collection, which is what the await waits for.
        req("sendManually", t, "{'idDMSType':'t-contract','idDocument':'" + doc + "','values':[{'id':'m-party','value':'ACME'}]}", 200);
        var docs = context().getDatabase().getCollection("documents");
        await(() -> docs.countDocuments(Filters.eq("_id", new ObjectId(doc))) == 0);
        // findParent returns the first item holding idType, which is the sent document.
        JsonNode sent = json("getDMSItems/_", t, null).findParent("idType");
        assertEquals("ACME", sent.get("values").get(0).get("value").asText());
        assertEquals("%PDF", new String(service().send("GET", "/documents/" + sent.get("idDMS").asText() + "/content", null).body()));
        // The content is given in base64.
        service().call("POST", "/documents", Json.parse("{\"idType\":\"t-contract\",\"idParent\":\"inbox\",\"name\":\"in.pdf\",\"content\":\"JVBERg==\"}"));
        // The configured input folder inbox belongs to buyer b1. Absorbing it reports one
        // document, creates in.pdf locally and empties the folder.
        assertEquals("1", req("absorbDocuments/b1", t, null, 200));
        await(() -> docs.countDocuments(Filters.eq("fileName", "in.pdf")) == 1);
        await(() -> req("getDMSItems/inbox", t, null, 200).equals("[]"));
        // Replaces the configuration with one contract binding that maps m-party to index X and
        // has no inputs.
        req("saveDMSConfig", t, "{'url':'" + url + "','login':'capture','password':'capture','dmsTypes':[{'idType':'t-contract','docTypeID':'d1','mappings':[{'id':'m-party','indexName':'X'}]}]}", 200);
        Document out = exportWith(t, "{usage:'AFTER_EXPORT',outputMethod:'DMS'}");
        JsonNode item = json("getDMSItems/_", t, null).get(4);
        // The fifth root item is the exported document. Its DMS id must match the idDMS stored in
        // the local documentOutputs.
        assertEquals("a_b.pdf 5 " + out.get("documentOutputs", Document.class).getString("idDMS"), item.get("name").asText() + " " + item.at("/values/0/value").asText() + " " + item.get("idDMS").asText());
    }

    @Test
    public void commentsAndTasks() throws Exception {
        // Its idTask is used later for task validation.
        JsonNode dmsDoc = service().call("POST", "/documents", Json.parse("{\"idType\":\"t-invoice\",\"idParent\":\"archive\"}"));
        String d = document(dmsDoc.get("idDMS").asText()), w = document(null), j = token("jdoe");
        String comment = "{'idDocument':'" + d + "','dmsComment':{'text':'first'}}";
        // The admin token and the ghost token are both refused with 403. Only jdoe may comment.
        req("saveComment", login(), comment, 403);
        req("saveComment", token("ghost"), comment, 403);
        req("saveComment", j, comment, 200);
        JsonNode c = json("getComments/" + d, j, null).get(0);
        assertEquals("John Doe", c.get("author").asText());
        // Passing the existing id edits that comment instead of adding one.
        req("saveComment", j, "{'idDocument':'" + d + "','dmsComment':{'id':" + c.get("id") + ",'text':'edited'}}", 200);
        assertEquals("edited", json("getComments/" + d, j, null).get(0).get("text").asText());
        req("deleteComment", j, "{'ids':['" + c.get("id") + "']}", 200);
        assertEquals("[]", req("getComments/" + d, j, null, 200));
        // A document with no DMS id still accepts and returns comments.
        req("saveComment", j, "{'idDocument':'" + w + "','dmsComment':{'text':'later'}}", 200);
        assertEquals("later", json("getComments/" + w, j, null).get(0).get("text").asText());
        JsonNode v = json("validateDMSTask", j, "{'dmsTaskValidation':{'idTask':'" + dmsDoc.get("idTask").asText() + "','outcome':'approve'}}");
        assertEquals("OPEN Approve", v.get("status").asText() + " " + v.get("step").asText());
    }

    @Test
    public void dmsUsersSignInThroughTheDMS() {
        for (String[] p : new String[][] {{"jdoe:jdoe", "403"}, {"jdoe:wrong", "401"}}) {
            // Valid DMS credentials still get 403, while wrong ones get 401.
            assertEquals(p[1], "" + Helpers.route(app, new Http.RequestBuilder().uri("/WSUsers/getTokenAuthentication").header("Host", "localhost")
                    .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(p[0].getBytes()))).status());
        }
    }
}
