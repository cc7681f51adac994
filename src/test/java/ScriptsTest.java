import akka.actor.typed.ActorRef;
import akka.actor.typed.Scheduler;
import akka.actor.typed.javadsl.AskPattern;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.actors.context.gateway.GatewayBehavior;
import com.drarotro.easycapture.core.actors.context.gateway.command.GatewayGetInstances;
import com.drarotro.easycapture.core.actors.context.gateway.response.GatewayInstance;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import org.bson.Document;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import play.libs.Json;
import play.mvc.Result;
import play.test.TestServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.contentAsString;

public class ScriptsTest extends TestApp {
    private static TestServer server;

    @BeforeClass
    public static void startApp() {
        start(db -> db.getCollection("templates").insertOne(Document.parse("{name:'t', parentID:'p1', buyerIDs:['CAPTURE_GENERIC_CONSTANT'],"
                + " extractors:[{id:'ttc', script:'print(idUnit); indexes.ht * 1.2 + user.login'}]}")));
        server = new TestServer(0, app);
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static JsonNode run(String pUri, String pBody) throws Exception {
        Result r = call("POST", pUri, login(), Json.parse(pBody));
        assertEquals(200, r.status());
        return Json.parse(contentAsString(r));
    }

    @Test
    public void debugScriptOfEachType() throws Exception {
        for (String t : new String[] {"ScriptIndex", "ScriptLabel", "ScriptExportAccountEntry", "ScriptExportDocument"}) {
            JsonNode r = run("/WSScript/debugScript", "{\"type\":\"" + t + "\",\"idGateway\":[\"g\"],\"script\":\"print(user.login); typeof configuration\"}");
            assertEquals("admin\n", r.get("output").asText());
            assertEquals(t.startsWith("ScriptExport") ? "object" : "undefined", r.get("value").asText());
        }
        JsonNode error = run("/WSScript/debugScript", "{\"type\":\"ScriptIndex\",\"idGateway\":[\"g\"],\"script\":\"1;\\nvar b = (;\"}");
        assertEquals(2, error.get("line").asInt());
        assertTrue(error.get("error").asText().contains("Expected an operand"));
        assertEquals(400, call("POST", "/WSScript/debugScript", login(), Json.parse("{\"type\":\"X\",\"idGateway\":[\"g\"],\"script\":\"1\"}")).status());
    }

    @Test
    public void evaluateScriptIndex() throws Exception {
        JsonNode r = run("/WSScript/evaluateScriptIndex", "{\"idUnit\":3,\"parentTemplateID\":\"p1\",\"indexID\":\"ttc\",\"documentBeanID\":\"d\","
                + "\"indexes\":[{\"indexID\":\"ht\",\"value\":\"10\"}]}");
        assertEquals("12admin", r.get("value").asText());
        assertEquals("3\n", r.get("output").asText());
    }

    @Test
    public void gatewaySocket() throws Exception {
        String ws = "ws://localhost:" + server.getRunningHttpPort().getAsInt() + "/WSocket/socket/gw1";
        HttpClient client = HttpClient.newHttpClient();
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        WebSocket.Listener listener = new WebSocket.Listener() {
            public CompletionStage<?> onText(WebSocket pSocket, CharSequence pText, boolean pLast) {
                received.add(pText.toString());
                pSocket.request(1);
                return null;
            }
        };
        try {
            client.newWebSocketBuilder().buildAsync(URI.create(ws), listener).get();
            throw new AssertionError("opened without credentials");
        } catch (ExecutionException e) {
            assertEquals(403, ((WebSocketHandshakeException) e.getCause()).getResponse().statusCode());
        }
        String key = Json.parse(contentAsString(call("GET", "/WSApiKey/getApiKey?name=gw", login(), null))).get("key").asText();
        WebSocket socket = client.newWebSocketBuilder().buildAsync(URI.create(ws + "?api_key=" + key), listener).get();
        JsonNode open = Json.parse(contentAsString(call("GET", "/WSocket/getGateways", login(), null)));
        assertEquals("gw1", open.get(0).get("senderId").asText());
        assertEquals(key, open.get(0).get("ownerId").asText());
        ActorRef<OBCommand> system = app.injector().instanceOf(Injector.class).getInstance(Key.get(new TypeLiteral<ActorRef<OBCommand>>() {
        }));
        var host = context();
        List<GatewayInstance> gateways = AskPattern.<OBCommand, List<GatewayInstance>>ask(system, to -> new GatewayGetInstances(host, to),
                Duration.ofSeconds(5), app.injector().instanceOf(Scheduler.class)).toCompletableFuture().get();
        gateways.get(0).actor.tell(new GatewayBehavior.Send("ping"));
        assertEquals("ping", received.poll(5, TimeUnit.SECONDS));
        socket.sendClose(WebSocket.NORMAL_CLOSURE, "").get();
        for (int i = 0; i < 50 && contentAsString(call("GET", "/WSocket/getGateways", login(), null)).length() > 2; i++) {
            Thread.sleep(100);
        }
        assertEquals("[]", contentAsString(call("GET", "/WSocket/getGateways", login(), null)));
    }
}
