/*
 * Checks document handling at start-up and the trash web service, on seeded documents of one
 * random buyer. At start-up a locked document in reinterpretation should be re-extracted and
 * unlocked, a document without buyer closed, and a trashed document with trashDate 0 removed. The
 * trash tests then list, restore and delete the remaining trashed documents.
 */
import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.*;

import java.util.List;

import static com.mongodb.client.model.Filters.*;
import static org.junit.Assert.*;

public class DocumentsTest extends TestApp {
    static final String B = new ObjectId().toHexString(), TRASH = "/WSTrash/";

    static Document doc(String pName, String pState, boolean pTrash) {
        // trashDate is set to now so the document counts as recent. "old" overrides it with 0.
        return new Document("fileName", pName).append("state", pState).append("buyer", new Document("id", B)).append("documentType", "t")
                .append("inTrash", pTrash).append("trashDate", System.currentTimeMillis());
    }

    @BeforeClass
    public static void startApp() {
        start(db -> {
            db.getCollection("templates").insertOne(Document.parse("{documentType:'t',buyerIDs:['" + B + "'],"
                    + "extractors:[{id:'no',regexes:[{regex:'No (\\\\d+)',group:1}]}]}"));
            db.getCollection("documents").insertMany(List.of(
                    doc("reint", "IN_REINTERPRETATION", false).append("text", "No 47").append("locked", true),
                    new Document("fileName", "nobuyer").append("state", "IN_REINTERPRETATION"), doc("old", "ERROR", true).append("trashDate", 0),
                    doc("t1", "ERROR", true), doc("t2", "TO_VALIDATE", true), doc("t3", "ERROR", true).append("documentType", "u"),
                    doc("kept", "ERROR", false)));
        });
    }

    static Document find(String pName) throws Exception { return db("documents").find(eq("fileName", pName)).first(); }

    @Test
    public void startReinterpretsDocumentsAndPurgesWastedTrash() throws Exception {
        waitFor(() -> "TO_VALIDATE".equals(find("reint").getString("state")));
        // Start-up reinterpretation unlocks the document and stores the extracted "no" index.
        assertEquals(false, find("reint").getBoolean("locked"));
        assertEquals("47", find("reint").get("indexes", Document.class).getString("no"));
        assertEquals("WORKFLOW_DONE", find("nobuyer").getString("state"));
        assertNull(find("old"));
    }

    @Test
    public void trash() throws Exception {
        String t = login(), list = TRASH + "listFiltredDocumentsInTrash?limit=9&page=0&buyer=" + B, t1 = "{documents:['" + find("t1").get("_id");
        // t1, t2 and t3 are in trash. "old" is already gone and "kept" is not trashed.
        assertEquals(3, get(list, t).get("count").asInt());
        assertEquals("t1", get(list + "&state=ERROR&documentType=t", t).findValue("fileName").asText());
        expect(400, req(TRASH + "restoreDocumentsFromTrash", t, "{}"));
        req(TRASH + "restoreDocumentsFromTrash", t, t1 + "']}");
        // t1 was just restored, so only t2 is deleted.
        req(TRASH + "deleteTrashDocument", t, t1 + "','" + find("t2").get("_id") + "']}");
        assertEquals(false, find("t1").getBoolean("inTrash"));
        assertNull(find("t2"));
        // An empty list deletes nothing, so t3 survives.
        req(TRASH + "deleteTrashDocument", t, "{documents:[]}");
        assertEquals("u", find("t3").getString("documentType"));
        req(TRASH + "deleteTrashDocument", t, "{}");
        // A body with no list empties the trash: t3 goes, while t1 and kept remain.
        assertEquals(2, db("documents").countDocuments(in("fileName", "t1", "t3", "kept")));
        waitFor(() -> db("logs").countDocuments(eq("user", "admin")) == 3);
    }
}
