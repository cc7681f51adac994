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
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static play.test.Helpers.contentAsString;

public class TypesTest extends TestApp {
    static final String B = "000000000000000000000b01";
    static String token;

    @BeforeClass
    public static void startApp() throws Exception {
        start(db -> db.getCollection("thirdParts").insertOne(new Document("buyerID", B).append("partType", "000000000000000000000001")));
        token = login();
    }

    static JsonNode json(String pMethod, String pUri, String pBody) {
        return Json.parse(contentAsString(call(pMethod, pUri, token, pBody == null ? null : Json.parse(pBody))));
    }

    static long count(String pCollection, String pField, String pValue) throws Exception {
        return context().getDatabase().getCollection(pCollection).countDocuments(Filters.eq(pField, pValue));
    }

    @Test
    public void documentTypes() throws Exception {
        assertEquals(400, call("POST", "/WSOBTypes/saveDocumentType", token, Json.parse("{\"description\":\"x\"}")).status());
        String type = json("POST", "/WSOBTypes/saveDocumentType", "{\"name\":\"Invoice\"}").get("id").asText();
        context().getDatabase().getCollection("templates").insertOne(new Document("name", "gen").append("documentType", type)
                .append("buyerIDs", List.of("CAPTURE_GENERIC_CONSTANT")));
        assertEquals(500, call("GET", "/WSOBTypes/changeDefaultDocType?docType=000000000000000000000000", token, null).status());
        assertEquals(200, call("GET", "/WSOBTypes/changeDefaultDocType?docType=" + type, token, null).status());
        JsonNode types = json("GET", "/WSOBTypes/getOBTypes", null);
        assertEquals(type, types.get("defaultDocumentType").asText());
        assertEquals(true, types.get("documentTypes").findValuesAsText("name").contains("Invoice"));
        JsonNode container = json("GET", "/WSOBTypes/exportDocumentType/" + type, null);
        assertEquals("gen", container.get("template").get("name").asText());
        assertEquals(200, call("POST", "/WSOBTypes/importDocumentType", token,
                Json.parse("{\"buyers\":[\"" + B + "\"],\"documentTypeContainer\":" + container + "}")).status());
        assertEquals(2, count("documentTypes", "name", "Invoice"));
        assertEquals(3, count("templates", "name", "gen"));
        assertEquals(1, count("templates", "buyerIDs", B));
    }

    @Test
    public void documentTypeDeletion() throws Exception {
        String type = json("POST", "/WSOBTypes/saveDocumentType", "{\"name\":\"Note\"}").get("id").asText();
        context().getDatabase().getCollection("templates").insertOne(new Document("name", "note").append("documentType", type));
        CountDownLatch running = new CountDownLatch(1);
        TypeDeletion.send(context(), ProgressionIndicator.TYPE.DocType, "other", "t", List.of(() -> {
            try {
                running.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }));
        assertEquals(OBAlreadyProcessingException.class,
                assertThrows(RuntimeException.class, () -> call("DELETE", "/WSOBTypes/deleteDocumentType/" + type, token, null)).getCause().getClass());
        running.countDown();
        DocumentsTest.waitFor(() -> call("DELETE", "/WSOBTypes/deleteDocumentType/" + type, token, null).status() == 200);
        DocumentsTest.waitFor(() -> count("documentTypes", "name", "Note") + count("templates", "name", "note") == 0);
    }

    @Test
    public void ledgerTypes() throws Exception {
        String id = json("POST", "/WSOBTypes/saveLedgerType", "{\"name\":\"Purchases\",\"code\":\"AC\"}").get("id").asText();
        assertEquals("AC", json("GET", "/WSOBTypes/getLedgerType", null).get(0).get("code").asText());
        call("DELETE", "/WSOBTypes/deleteLedgerType/" + id, token, null);
        assertEquals(0, json("GET", "/WSOBTypes/getLedgerType", null).size());
    }

    @Test
    public void thirdPartTypes() throws Exception {
        String supplier = json("POST", "/WSOBTypes/saveThirdPartType", "{\"name\":\"Supplier\"}").get("id").asText();
        json("POST", "/WSOBTypes/saveThirdPartType", "{\"id\":\"000000000000000000000001\",\"name\":\"Customer\"}");
        String type = json("POST", "/WSOBTypes/saveDocumentType", "{\"name\":\"Order\",\"thirdPartTypes\":[\"" + supplier + "\"]}").get("id").asText();
        assertEquals(2, json("POST", "/WSOBTypes/getThirdPartType", "{}").size());
        assertEquals("Supplier", json("POST", "/WSOBTypes/getThirdPartType", "{\"documentTypes\":[\"" + type + "\"]}").get(0).get("name").asText());
        assertEquals("Customer", json("GET", "/WSOBTypes/getThirdPartTypeFromBuyer/" + B, null).get(0).get("name").asText());
        call("DELETE", "/WSOBTypes/deleteThirdPartType/" + supplier, token, null);
        DocumentsTest.waitFor(() -> count("thirdPartTypes", "name", "Supplier") + count("documentTypes", "thirdPartTypes", supplier) == 0);
    }
}
