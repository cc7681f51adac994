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
import play.test.TestServer;

import java.net.URI;
import java.net.http.*;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.*;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.contentAsString;

public class ScriptsTest extends TestApp {
    private static TestServer server;

    @BeforeClass
    public static void startApp() {
        start(db -> db.getCollection("templates").insertOne(Document.parse("{parentID:'p1', buyerIDs:['CAPTURE_GENERIC_CONSTANT'],"
                + " extractors:[{id:'ttc', script:'print(idUnit); indexes.ht * 1.2 + user.login'}]}")));
        server = new TestServer(0, app);
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static JsonNode post(String pUri, String pBody, int pStatus) throws Exception {
        var r = call("POST", pUri, login(), Json.parse(pBody));
        assertEquals(pStatus, r.status());
        return pStatus == 200 ? Json.parse(contentAsString(r)) : null;
    }

    private static String get(String pUri) throws Exception {
        return contentAsString(call("GET", pUri, login(), null));
    }

    @Test
    public void debugScriptOfEachType() throws Exception {
        String body = "{\"idGateway\":[\"g\"],\"type\":\"";
        for (String t : new String[] {"ScriptIndex", "ScriptLabel", "ScriptExportAccountEntry", "ScriptExportDocument"}) {
            JsonNode r = post("/WSScript/debugScript", body + t + "\",\"script\":\"print(user.login); typeof configuration\"}", 200);
            assertEquals("admin\n", r.get("output").asText());
            assertEquals(t.startsWith("ScriptExport") ? "object" : "undefined", r.get("value").asText());
        }
        JsonNode e = post("/WSScript/debugScript", body + "ScriptIndex\",\"script\":\"1;\\nvar b = (;\"}", 200);
        assertEquals(2, e.get("line").asInt());
        assertTrue(e.get("error").asText().contains("Expected an operand"));
        post("/WSScript/debugScript", body + "X\",\"script\":\"1\"}", 400);
    }

    @Test
    public void evaluateScriptIndex() throws Exception {
        JsonNode r = post("/WSScript/evaluateScriptIndex", "{\"idUnit\":3,\"parentTemplateID\":\"p1\",\"indexID\":\"ttc\",\"documentBeanID\":\"d\","
                + "\"indexes\":[{\"indexID\":\"ht\",\"value\":\"10\"}]}", 200);
        assertEquals("12admin", r.get("value").asText());
        assertEquals("3\n", r.get("output").asText());
    }

    @Test
    public void gatewaySocket() throws Exception {
        URI uri = URI.create("ws://localhost:" + server.getRunningHttpPort().getAsInt() + "/WSocket/socket/gw1");
        var ws = HttpClient.newHttpClient().newWebSocketBuilder();
        BlockingQueue<String> in = new LinkedBlockingQueue<>();
        WebSocket.Listener listener = new WebSocket.Listener() {
            public CompletionStage<?> onText(WebSocket pSocket, CharSequence pText, boolean pLast) {
                in.add(pText.toString());
                pSocket.request(1);
                return null;
            }
        };
        try {
            ws.buildAsync(uri, listener).get();
            throw new AssertionError("opened without credentials");
        } catch (ExecutionException e) {
            assertEquals(403, ((WebSocketHandshakeException) e.getCause()).getResponse().statusCode());
        }
        String key = Json.parse(get("/WSApiKey/getApiKey?name=gw")).get("key").asText();
        WebSocket socket = ws.buildAsync(URI.create(uri + "?api_key=" + key), listener).get();
        JsonNode open = Json.parse(get("/WSocket/getGateways")).get(0);
        assertEquals("gw1", open.get("senderId").asText());
        assertEquals(key, open.get("ownerId").asText());
        var system = app.injector().instanceOf(Injector.class).getInstance(Key.get(new TypeLiteral<ActorRef<OBCommand>>() {
        }));
        var host = context();
        List<GatewayInstance> gateways = AskPattern.<OBCommand, List<GatewayInstance>>ask(system, to -> new GatewayGetInstances(host, to),
                Duration.ofSeconds(5), app.injector().instanceOf(Scheduler.class)).toCompletableFuture().get();
        gateways.get(0).actor.tell(new GatewayBehavior.Send("ping"));
        assertEquals("ping", in.poll(5, TimeUnit.SECONDS));
        socket.sendClose(WebSocket.NORMAL_CLOSURE, "").get();
        for (int i = 0; i < 50 && get("/WSocket/getGateways").length() > 2; i++) {
            Thread.sleep(100);
        }
        assertEquals("[]", get("/WSocket/getGateways"));
    }
}
