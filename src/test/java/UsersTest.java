import com.drarotro.common.utils.ProgressionIndicator;
import com.drarotro.easycapture.context.configuration.ApplicationMode;
import com.drarotro.easycapture.core.dao.user.UserDAOFactory;
import com.fasterxml.jackson.databind.JsonNode;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.*;
import play.libs.Json;
import play.mvc.*;

import javax.crypto.Cipher;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Updates.set;
import static org.junit.Assert.*;
import static play.test.Helpers.contentAsString;

public class UsersTest extends TestApp {
    static final String ADMIN = basic("admin:admin");

    @BeforeClass
    public static void startApp() {
        start(db -> {
        });
    }

    static Result r(String pUri, String pToken, String pJson) {
        return call(pJson == null ? "GET" : "POST", "/WS" + pUri, pToken, pJson == null ? null : Json.parse(pJson.replace('\'', '"')));
    }

    static String s(Result pResult) {
        return contentAsString(pResult);
    }

    static JsonNode get(String pUri, String pToken) {
        return Json.parse(s(r(pUri, pToken, null)));
    }

    // Basic credentials or an API key; a JSON (single quotes) or text body
    static Result as(String pUri, String pAuth, String pBody) {
        Http.RequestBuilder b = new Http.RequestBuilder().uri("/WS" + pUri).header("Host", "localhost")
                .header(pAuth.startsWith("Basic") ? "Authorization" : "apikey", pAuth);
        if (pBody != null) {
            b.method("POST");
            if (pBody.startsWith("{")) b.bodyJson(Json.parse(pBody.replace('\'', '"'))); else b.bodyText(pBody);
        }
        return play.test.Helpers.route(app, b);
    }

    static String basic(String pCredentials) {
        return "Basic " + Base64.getEncoder().encodeToString(pCredentials.getBytes());
    }

    static String id(Result pResult) {
        return Json.parse(s(pResult)).get("id").asText();
    }

    static void mode(ApplicationMode pMode) throws Exception {
        context().getHostConfiguration().setApplicationMode(pMode);
    }

    @Test
    public void usersAndPasswords() throws Exception {
        String t = login(), pw1 = basic("bob:pw1"), auth = "Users/getTokenAuthentication", edit = "Users/editUser";
        assertEquals(400, r(edit, t, "{}").status());
        String id = id(r(edit, t, "{'user':{'@type':'CaptureUser','login':'bob','password':'pw1'}}"));
        assertFalse(get("Users/getUserByID/" + id, t).has("password"));
        r(edit, t, "{'user':{'@type':'CaptureUser','id':'" + id + "','login':'bob','fullName':'Bob'}}");
        assertTrue(s(r("Users/getUsers", t, null)).contains("Bob"));
        assertEquals(403, as(auth, pw1, null).status()); // kept; licence refusal
        Cipher c = Cipher.getInstance("RSA");
        byte[] key = Base64.getDecoder().decode(s(r("Capture/getPublicKey", null, null)));
        c.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key)));
        String body = Base64.getEncoder().encodeToString(c.doFinal("{\"newPassword\":\"pw2\"}".getBytes()));
        assertEquals(200, as("Users/changePassword", pw1, body).status());
        assertEquals(401, as(auth, pw1, null).status());
        assertEquals(403, as(auth, basic("bob:pw2"), null).status());
        String dms = "{'user':{'@type':'DMSUser','login':'d','idDMSUser':'D1'}}", dmsId = id(r(edit, t, dms));
        assertEquals(dmsId, id(r(edit, t, dms)));
        call("DELETE", "/WSUsers/deleteUser/" + dmsId, t, null);
        assertTrue(get("Users/getUserByID/" + dmsId, t).isNull());
    }

    @Test
    public void groupsAndRights() throws Exception {
        String t = login(), carl = id(r("Users/editUser", t, "{'user':{'@type':'CaptureUser','login':'carl'}}"));
        assertEquals(500, r("Users/editGroup", t, "{'users':[]}").status());
        String group = "{'group':{'name':'cfg','pageRights':['MANAGE_CONFIGURATION']},'users':['" + carl + "']}";
        String gid = s(r("Users/editGroup", t, group)), conf = "Configuration/getHostConfiguration";
        assertEquals(gid, s(r("Users/editGroup", t, group)));
        var users = app.injector().instanceOf(UserDAOFactory.class).create(context());
        context().getAuthenticationContext().register("c", users.getByLogin("carl"));
        assertEquals(200, r(conf, "c", null).status());
        r("Users/editGroup", t, "{'group':{'id':'" + gid + "','name':'cfg'},'users':[]}");
        context().getAuthenticationContext().register("c", users.getByLogin("carl"));
        assertEquals(401, r(conf, "c", null).status());
        call("DELETE", "/WSUsers/deleteGroup/" + gid, t, null);
        assertEquals(0, get("Users/getGroups", t).size());
        mode(ApplicationMode.CAPTURE);
        assertFalse(get("Users/getActionRight", t).toString().contains("EXPORT_ACCOUNT_ENTRIES"));
        mode(ApplicationMode.ACCOUNTING);
    }

    @Test
    public void apiKeys() throws Exception {
        String t = login();
        JsonNode k = get("ApiKey/getApiKey?name=k&expirationDate=" + (System.currentTimeMillis() + 60000), t);
        String key = k.get("key").asText();
        assertEquals(200, as("Capture/getSessions", key, null).status());
        context().getDatabase().getCollection("apiKeys").updateOne(eq("key", key), set("expirationDate", 1L));
        assertEquals(401, as("Capture/getSessions", key, null).status());
        assertEquals(200, call("DELETE", "/WSApiKey/deleteApiKey/" + k.get("id").asText(), t, null).status());
        assertEquals(0, get("ApiKey/getAllApiKey", t).size());
    }

    @Test
    public void sessionsConfigurationAndReset() throws Exception {
        String t = login(), sid = context().getAuthenticationContext().getUserAlreadyConnected(t).getSessionID();
        assertTrue(s(as("Capture/getSessions", ADMIN, null)).contains(sid));
        var documents = context().getDatabase().getCollection("documents");
        documents.insertOne(new Document("locked", true).append("userEditingName", "admin").append("userEditingID", sid));
        ProgressionIndicator p = context().getProgressionIndicatorFromType(ProgressionIndicator.TYPE.DocType);
        p.start(ProgressionIndicator.generateTokenUserID(sid, "admin"), 3);
        as("Capture/removeSession", ADMIN, "{'session':{'login':'admin','sessionID':'" + sid + "'}}");
        assertEquals(403, r("Users/getUser", t, null).status());
        assertFalse(documents.find().first().getBoolean("locked"));
        assertTrue(p.getProgressions().isEmpty());
        t = login();
        assertEquals("OK", s(r("Capture/unRegisterClient", t, null)));
        assertEquals(403, r("Users/getUser", t, null).status());
        t = login();
        r("Configuration/editHostConfiguration", t, "{'configuration':{'clientRegisteredTimeoutInMinutes':45}}");
        assertEquals(45, get("Configuration/getHostConfiguration", t).get("clientRegisteredTimeoutInMinutes").asInt());
        assertEquals(200, as("Capture/resetHostContext", ADMIN, null).status());
        assertEquals(403, r("Users/getUser", t, null).status());
        assertEquals(45, context().getHostConfiguration().getClientRegisteredTimeoutInMinutes());
    }

    @Test
    public void loginSettingsAndAppInformation() throws Exception {
        String t = login();
        for (String s : new String[]{"Authentification", "KeepConnexion"}) {
            for (String state : new String[]{"DEACTIVATE", "ACTIVATE"}) {
                r("Users/set" + s, t, "{'state':'" + state + "'}");
                assertEquals(state, s(r("Users/check" + s + "Activated", null, null)));
            }
        }
        assertEquals(500, r("Users/setAuthentification", t, "{'state':null}").status());
        r("Capture/setForbiddenCharProcess", t, "{'forbiddenCharProcess':{'forbiddenChars':'#'}}");
        assertEquals("#", get("Capture/getForbiddenCharProcess", t).get("forbiddenChars").asText());
        r("Capture/setStandardOutput", t, "{'output':[{'usage':'AFTER_VALIDATION'},{'usage':'AFTER_EXPORT'}]}");
        assertEquals(2, get("Capture/getStandardOutput", null).size());
        r("Capture/editAppInformation", t, "{'appInformation':{'checkAuthentification':false}}");
        assertFalse(get("Capture/getAppInformation", t).get("checkAuthentification").asBoolean());
    }

    @Test
    public void connectorsAndLogs() throws Exception {
        String t = login(), id = id(r("Connectors/saveConnector", t, "{'@type':'HttpConnector','name':'erp'}"));
        assertTrue(s(r("Connectors/getConnectors", t, null)).contains(id));
        String query = "Logs/getLogs?limit=5&page=0&topic=APPLICATION&action=ADD&user=admin&startDate=2000-01-01&targetID=" + id;
        for (int i = 0; i < 50 && get(query, t).get("count").asInt() == 0; i++) {
            Thread.sleep(100);
        }
        String log = get(query, t).get("items").get(0).get("id").asText(), all = "Logs/checkAllLogsIntegrity";
        assertEquals(400, r("Logs/getLogs?limit=5&page=0&topic=NOPE", t, null).status());
        assertTrue(get(all, t).get("valid").asBoolean());
        var logs = context().getDatabase().getCollection("logs");
        logs.updateOne(eq("_id", new ObjectId(log)), set("message", "forged"));
        assertEquals("[\"" + log + "\"]", get(all, t).get("invalidLogs").toString());
        assertFalse(get("Logs/checkLogIntegrity/" + log, t).get("valid").asBoolean());
    }
}
