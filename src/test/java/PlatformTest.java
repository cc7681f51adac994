/*
 * Covers platform behaviour: document maintenance at start-up, repeated scheduled commands,
 * resolving the host from the Host header, the 64-bit JVM check, and public information routes.
 * Seeding gives one locked document and one with a state value the application does not know.
 */
import com.drarotro.easycapture.context.OBContextManager;
import com.drarotro.easycapture.core.actors.scheduled.ScheduledID;
import com.drarotro.easycapture.core.actors.scheduled.command.RepeatScheduledCommand;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.*;
import play.mvc.Http;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.*;

import static com.mongodb.client.model.Filters.eq;
import static org.junit.Assert.*;

public class PlatformTest extends TestApp {
    static final String MODE = "/WSCapture/getApplicationMode", ID = "/WSCapture/getMachineID";

    @BeforeClass
    public static void startApp() {
        start(db -> db.getCollection("documents").insertMany(List.of(Document.parse("{fileName:'locked',state:'TO_VALIDATE',locked:true}"),
                Document.parse("{fileName:'broken',state:'NOT_A_STATE'}"))));
    }

    @Test
    public void startUpMaintainsDocuments() throws Exception {
        // Start-up clears the lock and turns the unknown state into ERROR.
        assertEquals(false, db("documents").find(eq("fileName", "locked")).first().getBoolean("locked"));
        assertEquals("ERROR", db("documents").find(eq("fileName", "broken")).first().getString("state"));
    }

    @Test
    public void repeatScheduledCommandRunsAtItsInterval() throws Exception {
        var runs = new CountDownLatch(2);
        // Zero first delay and a 100 ms interval. The latch needs at least two runs within five
        // seconds.
        system().tell(new RepeatScheduledCommand(null, ScheduledID.CHECK_LICENCES, Duration.ZERO, Duration.ofMillis(100), runs::countDown));
        assertTrue(runs.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void hostIsResolvedFromTheHostHeader() {
        var other = new Http.RequestBuilder().uri(MODE).header("Host", "other.example:9000");
        // An unconfigured host fails with 500 and the message names it. The default host answers
        // ACCOUNTING.
        assertTrue(body(500, play.test.Helpers.route(app, other)).contains("other.example"));
        assertEquals("\"ACCOUNTING\"", body(200, req(MODE, null)));
        var manager = inject(OBContextManager.class);
        // A non-64-bit JVM flag makes the mode route fail with JVM_NOT_64. The finally block
        // restores it for other tests.
        manager.setJvm64(false);
        try {
            assertTrue(body(500, req(MODE, null)).contains("JVM_NOT_64"));
        } finally {
            manager.setJvm64(true);
        }
    }

    @Test
    public void publicFacts() throws Exception {
        String machineId = str(req(ID, null));
        assertEquals("RSA", publicKey().getAlgorithm());
        assertFalse(machineId.isEmpty());
        // The machine id stays the same across calls.
        assertEquals(machineId, str(req(ID, null)));
        assertTrue(str(req("/WSCapture/getInfoServer", null)).contains("localhost"));
        // The ObjectID route needs a token and returns a valid ObjectId hex string.
        assertTrue(ObjectId.isValid(str(req("/WSCapture/getObjectID", login()))));
    }
}
