/*
 * Tests users, groups, rights, API keys, sessions, login settings, connectors and logs through
 * their web services. Tokens come from TestApp.login. Endpoints that take credentials are called
 * through as, either with Basic "admin:admin" or with an API key. Each test starts with a new
 * admin session, and several steps end sessions on purpose, so a fresh token is taken after each
 * such step.
 */
import com.drarotro.easycapture.core.dao.user.UserDAOFactory;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.*;

import javax.crypto.Cipher;
import java.util.Base64;

import static com.drarotro.easycapture.context.configuration.ApplicationMode.*;
import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Updates.set;
import static org.junit.Assert.*;

public class UsersTest extends TestApp {
    static final String U = "/WSUsers/", C = "/WSCapture/", CONF = "/WSConfiguration/", ADMIN = "admin:admin";
    static final String AUTH = U + "getTokenAuthentication", EDIT = U + "editUser";

    @BeforeClass
    public static void startApp() {
        start(db -> {});
    }

    /**
     * Posts the body and returns the id field of the JSON response.
     */
    static String id(String pUri, String pToken, String pBody) { return json(req(pUri, pToken, pBody)).get("id").asText(); }

    @Test
    public void usersAndPasswords() throws Exception {
        String t = login(), bob = "{user:{'@type':'CaptureUser',login:'bob',";
        // An empty body with no user is rejected with 400.
        expect(400, req(EDIT, t, "{}"));
        String id = id(EDIT, t, bob + "password:'p:1'}}");
        // The saved user comes back from getUserByID without a password field.
        assertFalse(get(U + "getUserByID/" + id, t).has("password"));
        // Saving with the existing id updates that user, whose new full name then appears in
        // getUsers.
        req(EDIT, t, bob + "id:'" + id + "',fullName:'Bob'}}");
        assertTrue(str(req(U + "getUsers", t)).contains("Bob"));
        // Bob's valid credentials get 403 here; after the change the old password gets 401 and the
        // new one 403 again. The password p:1 contains a colon, yet changePassword accepts it
        // under Basic credentials.
        expect(403, as(AUTH, "bob:p:1"));
        // changePassword takes its JSON body RSA-encrypted with the server's public key and
        // Base64-encoded, sent as text.
        var cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey());
        String body = Base64.getEncoder().encodeToString(cipher.doFinal("{\"newPassword\":\"pw2\"}".getBytes()));
        expect(200, as(U + "changePassword", "bob:p:1", body));
        expect(401, as(AUTH, "bob:p:1"));
        expect(403, as(AUTH, "bob:pw2"));
        // Saving a DMS user again with the same idDMSUser returns the same id rather than creating
        // a second user.
        String dms = "{user:{'@type':'DMSUser',login:'d',idDMSUser:'D1'}}", dmsId = id(EDIT, t, dms);
        assertEquals(dmsId, id(EDIT, t, dms));
        req("-" + U + "deleteUser/" + dmsId, t);
        // After deletion getUserByID answers with JSON null.
        assertTrue(get(U + "getUserByID/" + dmsId, t).isNull());
    }

    @Test
    public void groupsAndRights() throws Exception {
        String t = login(), carl = id(EDIT, t, "{user:{'@type':'CaptureUser',login:'carl'}}"), conf = CONF + "getHostConfiguration";
        // A body without a group fails with 500, while a group with no users is accepted.
        expect(500, req(U + "editGroup", t, "{users:[]}"));
        expect(200, req(U + "editGroup", t, "{group:{name:'solo'}}"));
        String group = "{group:{name:'cfg',pageRights:['MANAGE_CONFIGURATION']},users:['" + carl + "']}";
        String gid = str(req(U + "editGroup", t, group));
        // Saving the same group again returns the same id.
        assertEquals(gid, str(req(U + "editGroup", t, group)));
        var users = inject(UserDAOFactory.class).create(context());
        // Carl's session is registered from the stored user, so it carries the
        // MANAGE_CONFIGURATION right of the cfg group; once carl is removed from the group,
        // re-registering yields 401.
        context().getAuthenticationContext().register("c", users.getByLogin("carl"));
        expect(200, req(conf, "c"));
        req(U + "editGroup", t, "{group:{id:'" + gid + "',name:'cfg'},users:[]}");
        context().getAuthenticationContext().register("c", users.getByLogin("carl"));
        expect(401, req(conf, "c"));
        req("-" + U + "deleteGroup/" + gid, t);
        // Only the group solo remains after cfg is deleted.
        assertEquals(1, get(U + "getGroups", t).size());
        var host = context().getHostConfiguration();
        // In CAPTURE mode EXPORT_ACCOUNT_ENTRIES is absent from the action rights; the mode is set
        // back to ACCOUNTING afterwards.
        host.setApplicationMode(CAPTURE);
        assertFalse(get(U + "getActionRight", t).toString().contains("EXPORT_ACCOUNT_ENTRIES"));
        host.setApplicationMode(ACCOUNTING);
    }

    @Test
    public void apiKeys() throws Exception {
        String t = login();
        // The key expires one minute from now, so it is still valid for the first call.
        var k = get("/WSApiKey/getApiKey?name=k&expirationDate=" + (System.currentTimeMillis() + 60000), t);
        String key = k.get("key").asText();
        expect(200, as(C + "getSessions", key));
        // Setting the expiration to 1 moves it into the past, so the same key is then refused with
        // 401.
        db("apiKeys").updateOne(eq("key", key), set("expirationDate", 1L));
        expect(401, as(C + "getSessions", key));
        expect(200, req("-/WSApiKey/deleteApiKey/" + k.get("id").asText(), t));
        assertEquals(0, get("/WSApiKey/getAllApiKey", t).size());
    }

    @Test
    public void sessionsConfigurationAndReset() throws Exception {
        String t = login(), sid = sid(t), user = U + "getUser";
        assertTrue(str(as(C + "getSessions", ADMIN)).contains(sid));
        // The document locked by this session and the progression started for it are both released
        // when the session is removed with admin credentials.
        db("documents").insertOne(new Document("locked", true).append("userEditingName", "admin").append("userEditingID", sid));
        var progression = progression(t);
        as(C + "removeSession", ADMIN, "{session:{login:'admin',sessionID:'" + sid + "'}}");
        expect(403, req(user, t));
        assertFalse(db("documents").find().first().getBoolean("locked"));
        assertTrue(progression.getProgressions().isEmpty());
        t = login();
        // unRegisterClient also ends the session, after which the token gets 403.
        assertEquals("OK", str(req(C + "unRegisterClient", t)));
        expect(403, req(user, t));
        t = login();
        // The timeout saved here survives resetHostContext, which ends the current session.
        req(CONF + "editHostConfiguration", t, "{configuration:{clientRegisteredTimeoutInMinutes:45}}");
        assertEquals(45, get(CONF + "getHostConfiguration", t).get("clientRegisteredTimeoutInMinutes").asInt());
        expect(200, as(C + "resetHostContext", ADMIN));
        expect(403, req(user, t));
        assertEquals(45, context().getHostConfiguration().getClientRegisteredTimeoutInMinutes());
    }

    @Test
    public void loginSettingsAndAppInformation() throws Exception {
        String t = login();
        for (String setting : new String[]{"Authentification", "KeepConnexion"}) {
            for (String state : new String[]{"DEACTIVATE", "ACTIVATE"}) {
                // Each setting is switched off and then on, and its state is read back without a
                // token.
                req(U + "set" + setting, t, "{state:'" + state + "'}");
                assertEquals(state, str(req(U + "check" + setting + "Activated", null)));
            }
        }
        // A null state fails with 500.
        expect(500, req(U + "setAuthentification", t, "{state:null}"));
        req(C + "setForbiddenCharProcess", t, "{forbiddenCharProcess:{forbiddenChars:'#'}}");
        assertEquals("#", get(C + "getForbiddenCharProcess", t).get("forbiddenChars").asText());
        req(C + "setStandardOutput", t, "{output:[{usage:'AFTER_VALIDATION'},{usage:'AFTER_EXPORT'}]}");
        // getStandardOutput is read without a token and returns both saved outputs.
        assertEquals(2, get(C + "getStandardOutput", null).size());
        req(C + "editAppInformation", t, "{appInformation:{checkAuthentification:false}}");
        assertFalse(get(C + "getAppInformation", t).get("checkAuthentification").asBoolean());
    }

    @Test
    public void connectorsAndLogs() throws Exception {
        String t = login(), id = id("/WSConnectors/saveConnector", t, "{'@type':'HttpConnector',name:'erp'}"), all = "/WSLogs/checkAllLogsIntegrity";
        assertTrue(str(req("/WSConnectors/getConnectors", t)).contains(id));
        String query = "/WSLogs/getLogs?limit=5&page=0&topic=APPLICATION&action=ADD&user=admin&startDate=2000-01-01&targetID=" + id;
        // The ADD log for the saved connector may be written after the response, so it is polled.
        waitFor(() -> get(query, t).get("count").asInt() > 0);
        String log = get(query, t).get("items").get(0).get("id").asText();
        expect(400, req("/WSLogs/getLogs?limit=5&page=0&topic=NOPE", t));
        assertTrue(get(all, t).get("valid").asBoolean());
        // Changing a stored log message makes the all-logs check list exactly that log as invalid,
        // and its own check report it invalid.
        db("logs").updateOne(eq("_id", new ObjectId(log)), set("message", "forged"));
        assertEquals("[\"" + log + "\"]", get(all, t).get("invalidLogs").toString());
        assertFalse(get("/WSLogs/checkLogIntegrity/" + log, t).get("valid").asBoolean());
    }
}
