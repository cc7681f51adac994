/*
 * Drives the template and third-party web services as the administrator. Setup creates one generic
 * template for document type DT with a NUMBER 'amount' extractor, and one buyer. Every request
 * goes through res, which substitutes $b and $g, turns a thrown RuntimeException into a 500 result
 * and then waits for running Template progressions to finish, so that assertions see the effects
 * of asynchronous template updates. s asserts 200 and returns the body, and js parses it. part,
 * update, m and own build third parts, update-message bundles and template lookups on top of them.
 * All tests share the buyer and the generic template created in setup.
 */
import com.drarotro.common.utils.ProgressionIndicator;
import com.fasterxml.jackson.databind.JsonNode;
import org.junit.*;
import play.mvc.*;

import static org.junit.Assert.*;

// In uris and bodies $b is the buyer, $g the generic template; a leading - makes a DELETE.
public class TemplatesTest extends TestApp {
    /**
     * g and b start as empty strings because x replaces with them during setup before they are
     * assigned, and String.replace throws on a null replacement.
     */
    static String t, g = "", b = "", G = "/WSTemplate/", P = "/WSThirdParts/";

    @BeforeClass
    public static void startApp() throws Exception {
        start(db -> {});
        t = login();
        // The id of this generic template becomes $g; indexTemplates checks that
        // getGenericTemplateFromDocType for DT finds the same id.
        g = js(G + "createIndexTemplate", "{buyerID:'CAPTURE_GENERIC_CONSTANT',keepIndexConfiguration:0,template:"
                + "{documentType:'DT',extractors:[{id:'amount',docIndexName:'Amount',outputType:'NUMBER'}]}}").get("id").asText();
        // editBuyerList answers with the new buyer's id as plain text, which becomes $b.
        b = s(P + "editBuyerList", "{buyer:{name:'Acme'}}");
    }

    static String x(String pText) { return pText == null ? null : pText.replace("$b", b).replace("$g", g); }

    static Result res(String pUri, String... pBody) throws Exception {
        try {
            // Only the first body argument is used; passing none makes req send a GET.
            return req(x(pUri), t, x(pBody.length > 0 ? pBody[0] : null));
        } catch (RuntimeException e) {
            // Routing errors arrive as exceptions, and mapping them to a 500 result lets tests
            // check them with expect.
            return Results.internalServerError();
        } finally {
            var template = context().getProgressionIndicatorFromType(ProgressionIndicator.TYPE.Template);
            // Polls at most 99 times at 50 ms, roughly 5 seconds, and then returns the result even
            // if some progression is still running.
            for (int i = 0; i < 99 && template.getProgressions().values().stream().anyMatch(p -> !p.isFinished()); i++) {
                Thread.sleep(50);
            }
        }
    }

    static String s(String pUri, String... pBody) throws Exception {
        var result = res(pUri, pBody);
        // The uri is the assertion message, so a failure names the call that failed.
        assertEquals(pUri, 200, result.status());
        return str(result);
    }

    static JsonNode js(String pUri, String... pBody) throws Exception { return play.libs.Json.parse(s(pUri, pBody)); }

    static String part(String pName, String pType) throws Exception {
        // path instead of get yields an empty id rather than a NullPointerException when the
        // response has no id field.
        return js(P + "addThirdPart", "{name:'" + pName + "',buyerID:'$b',partType:'" + pType + "'}").path("id").asText();
    }

    static void update(String pType, String pOwner, String... pMessages) throws Exception {
        // pOwner may carry a query such as "?isLast=1" after the owner id, and the messages are
        // joined into one JSON array.
        s(G + "updateMessages/" + pType + "/$g/" + pOwner, "{messages:[" + String.join(",", pMessages) + "]}");
    }

    static String m(String pKey, String pIndex, String pValue) {
        // pValue is inserted unquoted, so callers pass it already quoted as a string, or as an
        // object or array.
        return "{indexUpdateMessageKey:'" + pKey + "',indexUpdateId:'" + pIndex + "',value:" + pValue + "}";
    }

    static String own(String pPart) throws Exception { return js(G + "getTemplateByThirdPart/" + pPart + "?templateParentID=$g").get("id").asText(); }

    @Test
    public void buyers() throws Exception {
        // Setup already created a buyer named Acme, so creating it again fails with 500.
        expect(500, res(P + "editBuyerList", "{buyer:{name:'Acme'}}"));
        String id = s(P + "editBuyerList", "{buyer:{name:'Gone'}}");
        assertTrue(s(P + "getBuyers").contains("Gone"));
        s("-" + P + "deleteBuyer/" + id);
        // Once the buyer is deleted, asking for its templates fails with 500.
        expect(500, res(G + "getBuyerTemplates/" + id));
    }

    @Test
    public void thirdPartsMergeAndDelete() throws Exception {
        String id = part("Alpha", "P"), list = "{buyerID:'$b',textToSearch:'lph',searchMode:'CONTAINS'}";
        // Adding a part with the same name under the same buyer returns the existing id, and the
        // search text 'lph' in CONTAINS mode matches Alpha.
        assertEquals(id, part("Alpha", "P"));
        assertEquals(1, js(P + "getThirdPartJSON", list).get("count").asInt());
        // The first delete is soft: the part drops out of searches but getThirdPart still shows
        // deleted true. deletePermanently then removes it, so getThirdPart answers 400.
        assertEquals("OK", s("-" + P + "deleteThirdPart/" + id));
        assertEquals(0, js(P + "getThirdPartJSON", list).get("count").asInt());
        assertTrue(s(P + "getThirdPart/" + id).contains("\"deleted\":true"));
        assertEquals("OK", s("-" + P + "deleteThirdPart/" + id + "?deletePermanently=true"));
        expect(400, res(P + "getThirdPart/" + id));
    }

    @Test
    public void sharedThirdPartTemplates() throws Exception {
        String p1 = part("Beta Foods", "P"), p2 = part("Beta Foods Ltd", "P");
        for (String p : new String[]{p1, p2}) {
            // Closing a bundle with isLast=1 that changes amount's output type gives each part its
            // own customised template, which own then looks up.
            update("THIRDPART", p + "?isLast=1", m("CHANGE_OUTPUT_TYPE", "amount", "'STRING'"));
        }
        String t1 = own(p1), t2 = own(p2);
        // Searching 'Beta' from t1 offers t2 for sharing. Merging returns the main template t1,
        // and unsharing returns the id of the template p2 owns again.
        assertTrue(s(P + "getSharedTemplate", "{thirdPartName:'Beta',templateID:'" + t1 + "',idParentTemplate:'$g',limit:5}").contains(t2));
        assertEquals(t1, s(P + "shareTemplates", "{mainTemplateId:'" + t1 + "',templateToMerge:'" + t2 + "'}"));
        assertEquals("true", s(P + "checkifShared/" + t1));
        assertEquals(s(P + "unshareTemplates", "{thirdPartID:'" + p2 + "',sharedTemplateID:'" + t1 + "'}"), own(p2));
        assertEquals("false", s(P + "checkifShared/" + t1));
        // Resetting p1's amount zone restores the generic NUMBER output type.
        s(P + "resetOneCustomizedIndexZone/" + p1 + "/amount/$g");
        assertTrue(s(G + "getTemplateByThirdPart/" + p1 + "?templateParentID=$g").contains("NUMBER"));
        s(P + "resetCustomizedIndexZone/" + p1 + "/$g");
    }

    @Test
    public void indexTemplates() throws Exception {
        assertEquals(g, js(G + "getGenericTemplateFromDocType?docType=DT").get("id").asText());
        // With keepIndexConfiguration 0 the new template carries the generic amount extractor;
        // with 1 the given extractor x is kept as the first one.
        String tpl = "{buyerID:'$b',keepIndexConfiguration:%s,template:{name:'X',documentType:'DT',extractors:[{id:'x'}]}}";
        assertTrue(s(G + "createIndexTemplate", String.format(tpl, 0)).contains("amount"));
        JsonNode kept = js(G + "createIndexTemplate", String.format(tpl, 1));
        assertTrue(kept.toString().contains("[{\"id\":\"x"));
        // The replace changes every X in the serialized template, including the name, which
        // getBuyerTemplate then reports as Y.
        s(G + "editIndexTemplate", "{buyerID:'$b',template:" + kept.toString().replace("X", "Y") + "}");
        String id = kept.get("id").asText();
        assertEquals("Y", js(G + "getBuyerTemplate/$b?parentID=" + id).get("name").asText());
        s("-" + G + "deleteIndexTemplate/$b/" + id);
        assertEquals(2, js(G + "getBuyerTemplates/$b").size());
    }

    @Test
    public void updateBundleAppliedAndKeywords() throws Exception {
        // The first bundle adds index d. The second, closed with isLast=1, adds a regex, makes d a
        // DATE and sets keywords, so d is extractor 1 after amount.
        update("BUYER", "$b", m("ADD_INDEX", "d", "{id:'d'}"));
        update("BUYER", "$b?isLast=1", m("ADD_REGEX", "d", "{'@type':'OBRegex',regex:'x'}"), m("CHANGE_OUTPUT_TYPE", "d", "'DATE'"),
                m("TEMPLATE_KEYWORD_CHANGE", "", "[{value:'kw'}]"));
        String uri = G + "getBuyerTemplate/$b?parentID=$g";
        JsonNode d = js(uri).get("extractors").get(1);
        assertEquals("DATE", d.get("outputType").asText());
        assertEquals("x", d.get("regexes").get(0).get("regex").asText());
        assertTrue(s(G + "getTemplateKeywords/$b/$g").contains("kw"));
        // Resetting the buyer's updates against $g leaves only the generic amount extractor.
        s(G + "resetTemplate", "{updateType:'BUYER',updateID:'$b',parentID:'$g'}");
        assertEquals(1, js(uri).get("extractors").size());
        // Keywords are stored and read back for a template id k that no other call creates.
        s(G + "EditTemplateKeywords", "{buyerID:'$b',templateID:'k',keywords:[{value:'a'},{value:'b'}]}");
        assertEquals(2, js(G + "getTemplateKeywords/$b/k").size());
        assertTrue(s(G + "getTypeIndexModels").startsWith("{\"NUMBER\":[{\"id\":\"amount"));
    }

    @Test
    public void buyerTemplateSharing() throws Exception {
        // q stops inside a key, so the share call completes it as 'buyerSource' and the unshare
        // call as 'buyer'.
        String b2 = s(P + "editBuyerList", "{buyer:{name:'Other'}}"), q = "{templateParentID:'$g','buyer";
        String id = js(G + "getBuyerTemplate/$b?parentID=$g").get("id").asText();
        s(G + "shareBuyerTemplate", q + "Source':'$b',buyerDestination:'" + b2 + "'}");
        assertEquals("true", s(G + "checkIfBuyerTemplateIsShared/" + id));
        s(G + "unShareBuyerTemplate", q + "':'" + b2 + "'}");
        assertEquals("false", s(G + "checkIfBuyerTemplateIsShared/" + id));
    }

    @Test
    public void thirdPartTypeTemplates() throws Exception {
        String type = js("/WSOBTypes/saveThirdPartType", "{name:'Supplier'}").get("id").asText(), T = "/WSThirdPartTemplate/";
        part("Gamma", type);
        // Adding Gamma with this type makes a template available for the type.
        String id = js(T + "getFromThirdPartType/" + type).get("id").asText();
        // editIndex returns the whole template, and the id of its first extractor is that of the
        // new IBAN index, which is deleted below.
        String x = js(T + "editIndex/" + id, "{docIndexName:'IBAN'}").get("extractors").get(0).get("id").asText();
        assertEquals(id, js(T + "getFromBuyer/$b").get(0).get("id").asText());
        s("-" + T + "deleteIndex/" + id + "/" + x);
        assertEquals(0, js(T + "getFromThirdPartType/" + type).get("extractors").size());
    }

    @Test
    public void transcodValuesWalkUp() throws Exception {
        // q is the path after the service name, ending with "context=" so that each call appends
        // its context.
        String v = "{contextSource:'BUYER',value:'A',transcod:'B'", q = "/" + part("Delta", "P") + "/$g/amount?page=0&limit=9&context=";
        // One plain transcoding A to B and one override A to O for amount; both are visible in the
        // THIRDPART context, while context NONE fails with 500.
        update("BUYER", "$b?isLast=1", m("ADD_TRANSCOD", "amount", v + "}"), m("ADD_TRANSCOD", "amount", v.replace("'B'", "'O'") + ",override:1}"));
        assertTrue(s("/WSTranscod/getTranscodValues" + q + "THIRDPART").contains("\"B\""));
        assertTrue(s("/WSTranscod/getOverrideTranscodValues" + q + "THIRDPART").contains("\"O\""));
        expect(500, res("/WSTranscod/getTranscodValues" + q + "NONE"));
    }
}
