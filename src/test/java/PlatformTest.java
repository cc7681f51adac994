import akka.actor.typed.ActorRef;
import com.drarotro.easycapture.context.OBContextManager;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.actors.scheduled.ScheduledID;
import com.drarotro.easycapture.core.actors.scheduled.command.RepeatScheduledCommand;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.mongodb.client.model.Filters;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.BeforeClass;
import org.junit.Test;
import play.mvc.Http;
import play.mvc.Result;
import play.test.Helpers;

import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.contentAsString;

public class PlatformTest extends TestApp {

    @BeforeClass
    public static void startApp() {
        start(db -> db.getCollection("documents").insertMany(java.util.List.of(
                new Document("fileName", "locked.pdf").append("state", "TO_VALIDATE").append("locked", true),
                new Document("fileName", "broken.pdf").append("state", "NOT_A_STATE"))));
    }

    @Test
    public void startUpMaintainsDocuments() throws Exception {
        var documents = context().getDatabase().getCollection("documents");
        assertEquals(false, documents.find(Filters.eq("fileName", "locked.pdf")).first().getBoolean("locked"));
        assertEquals("ERROR", documents.find(Filters.eq("fileName", "broken.pdf")).first().getString("state"));
    }

    @Test
    public void repeatScheduledCommandRunsAtItsInterval() throws Exception {
        ActorRef<OBCommand> captureSystem = app.injector().instanceOf(Injector.class).getInstance(Key.get(new TypeLiteral<ActorRef<OBCommand>>() {
        }));
        CountDownLatch runs = new CountDownLatch(2);
        captureSystem.tell(new RepeatScheduledCommand(null, ScheduledID.CHECK_LICENCES, Duration.ZERO, Duration.ofMillis(100), runs::countDown));
        assertTrue(runs.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void hostIsResolvedFromTheHostHeader() {
        Result unknown = Helpers.route(app, new Http.RequestBuilder().uri("/WSCapture/getApplicationMode").header("Host", "other.example:9000"));
        assertEquals(500, unknown.status());
        assertTrue(contentAsString(unknown).contains("other.example"));
        Result known = call("GET", "/WSCapture/getApplicationMode", null, null);
        assertEquals(200, known.status());
        assertEquals("\"ACCOUNTING\"", contentAsString(known));
        OBContextManager manager = app.injector().instanceOf(OBContextManager.class);
        manager.setJvm64(false);
        try {
            Result jvm = call("GET", "/WSCapture/getApplicationMode", null, null);
            assertEquals(500, jvm.status());
            assertTrue(contentAsString(jvm).contains("JVM_NOT_64"));
        } finally {
            manager.setJvm64(true);
        }
    }

    @Test
    public void publicFacts() throws Exception {
        String key = contentAsString(call("GET", "/WSCapture/getPublicKey", null, null));
        assertEquals("RSA", KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key))).getAlgorithm());
        String machineId = contentAsString(call("GET", "/WSCapture/getMachineID", null, null));
        assertFalse(machineId.isEmpty());
        assertEquals(machineId, contentAsString(call("GET", "/WSCapture/getMachineID", null, null)));
        assertTrue(contentAsString(call("GET", "/WSCapture/getInfoServer", null, null)).contains("localhost"));
        assertTrue(ObjectId.isValid(contentAsString(call("GET", "/WSCapture/getObjectID", login(), null))));
    }
}
