import com.drarotro.common.utils.ProgressionIndicator;
import com.drarotro.easycapture.core.model.exceptions.OBAlreadyProcessingException;
import com.drarotro.easycapture.core.services.document.TypeDeletion;
import com.fasterxml.jackson.databind.JsonNode;
import com.mongodb.client.model.Filters;
import org.bson.Document;
import org.junit.BeforeClass;
import org.junit.Test;
import play.libs.Json;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static play.test.Helpers.contentAsString;

public class TypesTest extends TestApp {
    static final String B = "000000000000000000000b01", C = "000000000000000000000c01";
    static String token;

    @BeforeClass
    public static void startApp() throws Exception {
        start(db -> db.getCollection("thirdParts").insertOne(new Document("buyerID", B).append("partType", C)));
        token = login();
    }

    static JsonNode json(String pMethod, String pUri, String pBody) {
        return Json.parse(contentAsString(call(pMethod, pUri, token, pBody == null ? null : Json.parse(pBody))));
    }

    static String save(String pKind, String pBody) {
        return json("POST", "/WSOBTypes/save" + pKind, pBody).get("id").asText();
    }

    static long count(String pCollection, String pField, String pValue) throws Exception {
        return context().getDatabase().getCollection(pCollection).countDocuments(Filters.eq(pField, pValue));
    }

    @Test
    public void documentTypes() throws Exception {
        assertEquals(400, call("POST", "/WSOBTypes/saveDocumentType", token, Json.parse("{\"description\":\"x\"}")).status());
        String type = save("DocumentType", "{\"name\":\"Invoice\"}");
        context().getDatabase().getCollection("templates").insertOne(new Document("name", "gen").append("documentType", type)
                .append("buyerIDs", List.of("CAPTURE_GENERIC_CONSTANT")));
        assertEquals(500, call("GET", "/WSOBTypes/changeDefaultDocType?docType=" + C, token, null).status());
        call("GET", "/WSOBTypes/changeDefaultDocType?docType=" + type, token, null);
        assertEquals(type, json("GET", "/WSOBTypes/getOBTypes", null).get("defaultDocumentType").asText());
        JsonNode container = json("GET", "/WSOBTypes/exportDocumentType/" + type, null);
        assertEquals("gen", container.get("template").get("name").asText());
        call("POST", "/WSOBTypes/importDocumentType", token, Json.parse("{\"buyers\":[\"" + B + "\"],\"documentTypeContainer\":" + container + "}"));
        assertEquals(2, count("documentTypes", "name", "Invoice"));
        assertEquals(3, count("templates", "name", "gen"));
        assertEquals(1, count("templates", "buyerIDs", B));
    }

    @Test
    public void documentTypeDeletion() throws Exception {
        String type = save("DocumentType", "{\"name\":\"Note\"}");
        context().getDatabase().getCollection("templates").insertOne(new Document("name", "note").append("documentType", type));
        CompletableFuture<Void> running = new CompletableFuture<>();
        TypeDeletion.send(context(), ProgressionIndicator.TYPE.DocType, "x", "t", List.of(running::join));
        String delete = "/WSOBTypes/deleteDocumentType/" + type;
        assertEquals(OBAlreadyProcessingException.class, assertThrows(RuntimeException.class, () -> call("DELETE", delete, token, null)).getCause().getClass());
        running.complete(null);
        DocumentsTest.waitFor(() -> call("DELETE", delete, token, null).status() == 200);
        DocumentsTest.waitFor(() -> count("documentTypes", "name", "Note") + count("templates", "name", "note") == 0);
    }

    @Test
    public void ledgerTypes() throws Exception {
        String id = save("LedgerType", "{\"name\":\"Purchases\",\"code\":\"AC\"}");
        assertEquals("AC", json("GET", "/WSOBTypes/getLedgerType", null).get(0).get("code").asText());
        call("DELETE", "/WSOBTypes/deleteLedgerType/" + id, token, null);
        assertEquals(0, json("GET", "/WSOBTypes/getLedgerType", null).size());
    }

    @Test
    public void thirdPartTypes() throws Exception {
        String supplier = save("ThirdPartType", "{\"name\":\"Supplier\"}");
        save("ThirdPartType", "{\"id\":\"" + C + "\",\"name\":\"Customer\"}");
        String type = save("DocumentType", "{\"name\":\"Order\",\"thirdPartTypes\":[\"" + supplier + "\"]}");
        assertEquals(2, json("POST", "/WSOBTypes/getThirdPartType", "{}").size());
        assertEquals("Supplier", json("POST", "/WSOBTypes/getThirdPartType", "{\"documentTypes\":[\"" + type + "\"]}").findValue("name").asText());
        assertEquals("Customer", json("GET", "/WSOBTypes/getThirdPartTypeFromBuyer/" + B, null).findValue("name").asText());
        call("DELETE", "/WSOBTypes/deleteThirdPartType/" + supplier, token, null);
        DocumentsTest.waitFor(() -> count("thirdPartTypes", "name", "Supplier") + count("documentTypes", "thirdPartTypes", supplier) == 0);
    }
}
