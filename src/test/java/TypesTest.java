/*
 * Tests the document, ledger and third-part type services as the administrator, with one third
 * part seeded for buyer B whose partType is C. r prefixes each uri with the service base after any
 * leading "-", so DELETE requests still work. save posts to a save endpoint and returns the new
 * id. count queries the collections directly, which the deletion tests need because removals
 * finish in the background and are polled with waitFor.
 */
import com.drarotro.common.utils.ProgressionIndicator;
import com.drarotro.easycapture.core.model.exceptions.OBAlreadyProcessingException;
import com.drarotro.easycapture.core.services.document.TypeDeletion;
import com.fasterxml.jackson.databind.JsonNode;
import org.bson.Document;
import org.junit.*;
import play.mvc.Result;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import static com.mongodb.client.model.Filters.eq;
import static org.junit.Assert.*;

public class TypesTest extends TestApp {
    /**
     * B and C are 24-hex-digit strings, the text form of an ObjectId, used as buyer and type ids.
     */
    static final String B = "000000000000000000000b01", C = "000000000000000000000c01", T = "/WSOBTypes/";
    static String token;

    @BeforeClass
    public static void startApp() throws Exception {
        start(db -> db.getCollection("thirdParts").insertOne(new Document("buyerID", B).append("partType", C)));
        token = login();
    }

    /**
     * Example: "-deleteLedgerType/1" becomes "-/WSOBTypes/deleteLedgerType/1", which req sends as
     * DELETE.
     */
    static Result r(String pUri, String... pBody) { return req(pUri.replaceFirst("^(-?)", "$1" + T), token, pBody.length > 0 ? pBody[0] : null); }
    static JsonNode json(String pUri, String... pBody) { return json(r(pUri, pBody)); }
    static String save(String pKind, String pBody) { return json("save" + pKind, pBody).get("id").asText(); }

    static long count(String pCollection, String pField, String pValue) throws Exception {
        return db(pCollection).countDocuments(eq(pField, pValue));
    }

    @Test
    public void documentTypes() throws Exception {
        // A document type without a name is rejected with 400.
        expect(400, r("saveDocumentType", "{description:'x'}"));
        String type = save("DocumentType", "{name:'Invoice'}");
        db("templates").insertOne(new Document("name", "gen").append("documentType", type).append("buyerIDs", List.of("CAPTURE_GENERIC_CONSTANT")));
        // C is not a saved document type, so making it the default fails with 500.
        expect(500, r("changeDefaultDocType?docType=" + C));
        r("changeDefaultDocType?docType=" + type);
        assertEquals(type, json("getOBTypes").get("defaultDocumentType").asText());
        var container = json("exportDocumentType/" + type);
        assertEquals("gen", container.get("template").get("name").asText());
        // Importing the exported container for buyer B duplicates the type, giving two Invoice
        // types; the test expects three gen templates, one of them assigned to B.
        String body = "{\"buyers\":[\"" + B + "\"],\"documentTypeContainer\":" + container + "}";
        call("POST", T + "importDocumentType", token, play.libs.Json.parse(body));
        assertEquals(2, count("documentTypes", "name", "Invoice"));
        assertEquals(3, count("templates", "name", "gen"));
        assertEquals(1, count("templates", "buyerIDs", B));
    }

    @Test
    public void documentTypeDeletion() throws Exception {
        String type = save("DocumentType", "{name:'Note'}"), delete = "-deleteDocumentType/" + type;
        db("templates").insertOne(new Document("name", "note").append("documentType", type));
        var running = new CompletableFuture<Void>();
        // A DocType deletion task that blocks on running holds the progression, so deleting now
        // throws with OBAlreadyProcessingException as the cause until running is completed.
        TypeDeletion.send(context(), ProgressionIndicator.TYPE.DocType, "x", "t", List.of(running::join));
        var e = assertThrows(RuntimeException.class, () -> r(delete));
        assertEquals(OBAlreadyProcessingException.class, e.getCause().getClass());
        running.complete(null);
        // The blocked task ends asynchronously after complete, so the delete is retried until it
        // returns 200.
        waitFor(() -> r(delete).status() == 200);
        waitFor(() -> count("documentTypes", "name", "Note") + count("templates", "name", "note") == 0);
    }

    @Test
    public void ledgerTypes() throws Exception {
        String id = save("LedgerType", "{name:'Purchases',code:'AC'}");
        assertEquals("AC", json("getLedgerType").get(0).get("code").asText());
        r("-deleteLedgerType/" + id);
        assertEquals(0, json("getLedgerType").size());
    }

    @Test
    public void thirdPartTypes() throws Exception {
        String supplier = save("ThirdPartType", "{name:'Supplier'}");
        // Customer is saved with id C, the seeded third part's type, which is how
        // getThirdPartTypeFromBuyer for B finds it.
        save("ThirdPartType", "{id:'" + C + "',name:'Customer'}");
        String type = save("DocumentType", "{name:'Order',thirdPartTypes:['" + supplier + "']}");
        assertEquals(2, json("getThirdPartType", "{}").size());
        // Filtering by the Order document type returns only its linked Supplier type.
        assertEquals("Supplier", json("getThirdPartType", "{documentTypes:['" + type + "']}").findValue("name").asText());
        assertEquals("Customer", json("getThirdPartTypeFromBuyer/" + B).findValue("name").asText());
        r("-deleteThirdPartType/" + supplier);
        // Deleting Supplier must also remove it from the documentTypes that reference it, both
        // checked in one poll.
        waitFor(() -> count("thirdPartTypes", "name", "Supplier") + count("documentTypes", "thirdPartTypes", supplier) == 0);
    }
}
