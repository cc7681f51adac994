import com.mongodb.client.model.Filters;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.BeforeClass;
import org.junit.Test;
import play.libs.Json;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static play.test.Helpers.contentAsString;

public class DocumentsTest extends TestApp {
    static final String B = new ObjectId().toHexString(), T = new ObjectId().toHexString();

    static Document doc(String pName, String pState) {
        return new Document("_id", new ObjectId()).append("fileName", pName).append("state", pState)
                .append("buyer", new Document("id", B)).append("documentType", T);
    }

    @BeforeClass
    public static void startApp() {
        long now = System.currentTimeMillis();
        start(db -> {
            db.getCollection("templates").insertOne(new Document("documentType", T).append("parentID", "p").append("buyerIDs", List.of(B))
                    .append("extractors", List.of(new Document("id", "number").append("regexes",
                            List.of(new Document("@type", "OBRegex").append("regex", "No (\\d+)").append("group", 1))))));
            db.getCollection("documents").insertMany(List.of(
                    doc("reint", "IN_REINTERPRETATION").append("text", "Invoice No 4711").append("locked", true),
                    new Document("fileName", "nobuyer").append("state", "IN_REINTERPRETATION"),
                    doc("old", "ERROR").append("inTrash", true).append("trashDate", now - 40L * 86400000),
                    doc("t1", "TO_VALIDATE").append("inTrash", true).append("trashDate", now),
                    doc("t2", "ERROR").append("inTrash", true).append("trashDate", now),
                    doc("t3", "ERROR").append("inTrash", true).append("trashDate", now).append("documentType", "other"),
                    doc("kept", "TO_VALIDATE")));
        });
    }

    static Document find(String pName) throws Exception {
        return context().getDatabase().getCollection("documents").find(Filters.eq("fileName", pName)).first();
    }

    static void waitFor(java.util.concurrent.Callable<Boolean> pDone) throws Exception {
        for (int i = 0; i < 100; i++, Thread.sleep(100)) {
            try {
                if (pDone.call()) {
                    return;
                }
            } catch (RuntimeException e) {
                // still busy
            }
        }
        throw new AssertionError("not done");
    }

    @Test
    public void startReinterpretsDocumentsAndPurgesWastedTrash() throws Exception {
        waitFor(() -> "TO_VALIDATE".equals(find("reint").getString("state")));
        Document reint = find("reint");
        assertEquals("TO_VALIDATE", reint.getString("state"));
        assertEquals(false, reint.getBoolean("locked"));
        assertEquals("4711", reint.get("indexes", Document.class).getString("number"));
        assertEquals("WORKFLOW_DONE", find("nobuyer").getString("state"));
        assertNull(find("old"));
    }

    @Test
    public void trash() throws Exception {
        String token = login();
        String list = "/WSTrash/listFiltredDocumentsInTrash?limit=10&page=0&buyer=" + B;
        assertEquals(3, Json.parse(contentAsString(call("GET", list, token, null))).get("count").asInt());
        var page = Json.parse(contentAsString(call("GET", list + "&state=ERROR&documentType=" + T, token, null)));
        assertEquals(1, page.get("count").asInt());
        assertEquals("t2", page.get("documents").get(0).get("fileName").asText());
        assertEquals(400, call("POST", "/WSTrash/restoreDocumentsFromTrash", token, Json.newObject()).status());
        String t1 = find("t1").getObjectId("_id").toHexString(), t2 = find("t2").getObjectId("_id").toHexString();
        call("POST", "/WSTrash/restoreDocumentsFromTrash", token, Json.parse("{\"documents\":[\"" + t1 + "\"]}"));
        assertEquals(false, find("t1").getBoolean("inTrash"));
        call("POST", "/WSTrash/deleteTrashDocument", token, Json.parse("{\"documents\":[\"" + t1 + "\",\"" + t2 + "\"]}"));
        assertNull(find("t2"));
        assertEquals("t1", find("t1").getString("fileName"));
        assertEquals("t3", find("t3").getString("fileName"));
        call("POST", "/WSTrash/deleteTrashDocument", token, Json.newObject());
        assertNull(find("t3"));
        assertEquals(2, context().getDatabase().getCollection("documents").countDocuments(Filters.in("fileName", "t1", "kept")));
        waitFor(() -> context().getDatabase().getCollection("logs").countDocuments(Filters.eq("user", "admin")) == 3);
    }
}
