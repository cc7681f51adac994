import com.mongodb.client.model.Filters;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.BeforeClass;
import org.junit.Test;
import play.libs.Json;

import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static play.test.Helpers.contentAsString;

public class DocumentsTest extends TestApp {
    static final String B = new ObjectId().toHexString(), T = "t";

    static Document doc(String pName, String pState, boolean pTrash) {
        return new Document("fileName", pName).append("state", pState).append("buyer", new Document("id", B)).append("documentType", T)
                .append("inTrash", pTrash).append("trashDate", System.currentTimeMillis());
    }

    @BeforeClass
    public static void startApp() {
        start(db -> {
            db.getCollection("templates").insertOne(new Document("documentType", T).append("buyerIDs", List.of(B)).append("extractors",
                    List.of(new Document("id", "no").append("regexes", List.of(new Document("regex", "No (\\d+)").append("group", 1))))));
            db.getCollection("documents").insertMany(List.of(doc("reint", "IN_REINTERPRETATION", false).append("text", "No 47").append("locked", true),
                    new Document("fileName", "nobuyer").append("state", "IN_REINTERPRETATION"), doc("old", "ERROR", true).append("trashDate", 0),
                    doc("t1", "ERROR", true), doc("t2", "TO_VALIDATE", true), doc("t3", "ERROR", true).append("documentType", "u"), doc("kept", "ERROR", false)));
        });
    }

    static Document find(String pName) throws Exception {
        return context().getDatabase().getCollection("documents").find(Filters.eq("fileName", pName)).first();
    }

    static void waitFor(Callable<Boolean> pDone) throws Exception {
        for (int i = 0; i < 100; i++, Thread.sleep(100)) {
            try {
                if (pDone.call()) {
                    return;
                }
            } catch (RuntimeException e) {
                // not yet
            }
        }
        throw new AssertionError("not done");
    }

    @Test
    public void startReinterpretsDocumentsAndPurgesWastedTrash() throws Exception {
        waitFor(() -> "TO_VALIDATE".equals(find("reint").getString("state")));
        assertEquals(false, find("reint").getBoolean("locked"));
        assertEquals("47", find("reint").get("indexes", Document.class).getString("no"));
        assertEquals("WORKFLOW_DONE", find("nobuyer").getString("state"));
        assertNull(find("old"));
    }

    @Test
    public void trash() throws Exception {
        String token = login(), list = "/WSTrash/listFiltredDocumentsInTrash?limit=9&page=0&buyer=" + B;
        assertEquals(3, Json.parse(contentAsString(call("GET", list, token, null))).get("count").asInt());
        String page = contentAsString(call("GET", list + "&state=ERROR&documentType=" + T, token, null));
        assertEquals("t1", Json.parse(page).findValue("fileName").asText());
        assertEquals(400, call("POST", "/WSTrash/restoreDocumentsFromTrash", token, Json.newObject()).status());
        String ids = "{\"documents\":[\"" + find("t1").get("_id") + "\",\"" + find("t2").get("_id") + "\"]}";
        call("POST", "/WSTrash/restoreDocumentsFromTrash", token, Json.parse(ids.replaceAll(",.*\"]", "]")));
        call("POST", "/WSTrash/deleteTrashDocument", token, Json.parse(ids));
        assertEquals(false, find("t1").getBoolean("inTrash"));
        assertNull(find("t2"));
        assertEquals("u", find("t3").getString("documentType"));
        call("POST", "/WSTrash/deleteTrashDocument", token, Json.newObject());
        assertEquals(2, context().getDatabase().getCollection("documents").countDocuments(Filters.in("fileName", "t1", "t3", "kept")));
        waitFor(() -> context().getDatabase().getCollection("logs").countDocuments(Filters.eq("user", "admin")) == 3);
    }
}
