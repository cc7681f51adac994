/*
 * Exercises the script endpoints and the gateway web socket against a server whose database is
 * seeded with one generic template. That template's 'ttc' extractor script prints idUnit and adds
 * the user login to a scaled index. Setup seeds the database through TestApp.start, then wraps the
 * built application in a TestServer, because the socket test needs a real HTTP port. The server is
 * stopped after all tests. Most calls go through post, which asserts a 200 status and parses the
 * body as JSON, with a fresh administrator session each time.
 */
import akka.actor.typed.Scheduler;
import akka.actor.typed.javadsl.AskPattern;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.actors.context.gateway.GatewayBehavior;
import com.drarotro.easycapture.core.actors.context.gateway.command.GatewayGetInstances;
import com.drarotro.easycapture.core.actors.context.gateway.response.GatewayInstance;
import com.fasterxml.jackson.databind.JsonNode;
import org.bson.Document;
import org.junit.*;
import play.test.TestServer;

import java.net.URI;
import java.net.http.*;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.*;

import static org.junit.Assert.*;

public class ScriptsTest extends TestApp {
    static final String DEBUG = "/WSScript/debugScript", GATEWAYS = "/WSocket/getGateways";
    static TestServer server;

    @BeforeClass
    public static void startApp() {
        // evaluateScriptIndex runs this script: with idUnit 3 and index ht of '10' it prints "3"
        // and yields 10 * 1.2 + "admin", that is "12admin".
        start(db -> db.getCollection("templates").insertOne(Document.parse("{parentID:'p1',buyerIDs:['CAPTURE_GENERIC_CONSTANT'],"
                + "extractors:[{id:'ttc',script:'print(idUnit); indexes.ht * 1.2 + user.login'}]}")));
        // Port 0 lets the server choose its port, which gatewaySocket reads back with
        // getRunningHttpPort.
        server = new TestServer(0, app);
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Calls login on every request, so each post runs under a newly registered admin token.
     */
    static JsonNode post(String pUri, String pBody) throws Exception { return play.libs.Json.parse(body(200, req(pUri, login(), pBody))); }

    @Test
    public void debugScriptOfEachType() throws Exception {
        // Every script type must print the admin login, but only the two ScriptExport types expose
        // a configuration object, so typeof yields "object" for them and "undefined" for the
        // others.
        for (String type : new String[]{"ScriptIndex", "ScriptLabel", "ScriptExportAccountEntry", "ScriptExportDocument"}) {
            var r = post(DEBUG, "{idGateway:['g'],type:'" + type + "',script:'print(user.login); typeof configuration'}");
            assertEquals("admin\n", r.get("output").asText());
            assertEquals(type.startsWith("ScriptExport") ? "object" : "undefined", r.get("value").asText());
        }
        var e = post(DEBUG, "{idGateway:['g'],type:'ScriptIndex',script:'1;\\nvar b = (;'}");
        assertEquals(2, e.get("line").asInt());
        assertTrue(e.get("error").asText().contains("Expected an operand"));
        // An unknown script type is rejected with 400 instead of being evaluated.
        expect(400, req(DEBUG, login(), "{idGateway:['g'],type:'X',script:'1'}"));
    }

    @Test
    public void evaluateScriptIndex() throws Exception {
        var r = post("/WSScript/evaluateScriptIndex", "{idUnit:3,parentTemplateID:'p1',indexID:'ttc',documentBeanID:'d',"
                + "indexes:[{indexID:'ht',value:'10'}]}");
        assertEquals("12admin", r.get("value").asText());
        assertEquals("3\n", r.get("output").asText());
    }

    @Test
    public void gatewaySocket() throws Exception {
        // gw1 is the sender id the gateway registers under, as getGateways confirms below.
        var uri = URI.create("ws://localhost:" + server.getRunningHttpPort().getAsInt() + "/WSocket/socket/gw1");
        var ws = HttpClient.newHttpClient().newWebSocketBuilder();
        var in = new LinkedBlockingQueue<String>();
        var listener = new WebSocket.Listener() {
            public CompletionStage<?> onText(WebSocket pSocket, CharSequence pText, boolean pLast) {
                in.add(pText.toString());
                // Asks the socket for the next message; without this the listener would receive no
                // further text.
                pSocket.request(1);
                return null;
            }
        };
        // Without an api_key the handshake is refused, and the 403 status is read from the
        // WebSocketHandshakeException wrapped in the ExecutionException.
        var refused = assertThrows(ExecutionException.class, () -> ws.buildAsync(uri, listener).get());
        assertEquals(403, ((WebSocketHandshakeException) refused.getCause()).getResponse().statusCode());
        String key = get("/WSApiKey/getApiKey?name=gw", login()).get("key").asText();
        // The key issued by getApiKey both admits the socket and shows up as the open gateway's
        // ownerId.
        var socket = ws.buildAsync(URI.create(uri + "?api_key=" + key), listener).get();
        var open = get(GATEWAYS, login()).get(0);
        assertEquals("gw1", open.get("senderId").asText());
        assertEquals(key, open.get("ownerId").asText());
        var host = context();
        // Asks the actor system for this host's gateway instances, waiting at most 5 seconds, and
        // tells the first one to send "ping", which must reach the listener's queue within 5
        // seconds.
        AskPattern.<OBCommand, List<GatewayInstance>>ask(system(), to -> new GatewayGetInstances(host, to), Duration.ofSeconds(5),
                inject(Scheduler.class)).toCompletableFuture().get().get(0).actor.tell(new GatewayBehavior.Send("ping"));
        assertEquals("ping", in.poll(5, TimeUnit.SECONDS));
        socket.sendClose(WebSocket.NORMAL_CLOSURE, "").get();
        // The gateway is removed asynchronously after the close, so waitFor polls until
        // getGateways is empty.
        waitFor(() -> get(GATEWAYS, login()).size() == 0);
    }
}
