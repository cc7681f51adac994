import com.drarotro.common.utils.ProgressionIndicator;
import com.fasterxml.jackson.databind.JsonNode;
import com.mongodb.client.model.Filters;
import org.junit.BeforeClass;
import org.junit.Test;
import play.libs.Json;
import play.mvc.Result;
import play.mvc.Results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.contentAsString;

/** Buyers, third parts and templates (J27-J35). */
public class TemplatesTest extends TestApp {
    static String t, g, b;

    @BeforeClass
    public static void startApp() throws Exception {
        start(db -> {
        });
        t = login();
        g = js("POST", "/WSTemplate/createIndexTemplate", "{'buyerID':'CAPTURE_GENERIC_CONSTANT','keepIndexConfiguration':false,"
                + "'template':{'name':'Inv','documentType':'DT','extractors':[{'id':'amount','docIndexName':'Amount','outputType':'NUMBER'}]}}").get("id").asText();
        b = buyer("Acme");
    }

    static Result r(String pMethod, String pUri, String pBody) {
        try {
            return call(pMethod, pUri, t, pBody == null ? null : Json.parse(pBody.replace('\'', '"')));
        } catch (RuntimeException e) {
            return Results.internalServerError(e.toString());
        }
    }

    static String s(String pMethod, String pUri, String pBody) throws Exception {
        Result result = r(pMethod, pUri, pBody);
        assertEquals(pUri, 200, result.status());
        idle();
        return contentAsString(result);
    }

    static JsonNode js(String pMethod, String pUri, String pBody) throws Exception {
        return Json.parse(s(pMethod, pUri, pBody));
    }

    static void idle() throws Exception {
        for (int i = 0; i < 100 && context().getProgressionIndicatorFromType(ProgressionIndicator.TYPE.Template).getProgressions().values()
                .stream().anyMatch(p -> !p.isFinished()); i++) {
            Thread.sleep(50);
        }
    }

    static String buyer(String pName) throws Exception {
        return s("POST", "/WSThirdParts/editBuyerList", "{'buyer':{'name':'" + pName + "'}}");
    }

    static String part(String pName, String pType) throws Exception {
        return js("POST", "/WSThirdParts/addThirdPart", "{'name':'" + pName + "','buyerID':'" + b + "','partType':'" + pType + "','values':{'k':'v'}}")
                .path("id").asText();
    }

    static void update(String pType, String pOwner, boolean pLast, String pMessages) throws Exception {
        s("POST", "/WSTemplate/updateMessages/" + pType + "/" + g + "/" + pOwner + "?isLast=" + pLast, "{'messages':[" + pMessages + "]}");
    }

    static String own(String pPart) throws Exception {
        return js("GET", "/WSTemplate/getTemplateByThirdPart/" + pPart + "?templateParentID=" + g, null).get("id").asText();
    }

    @Test
    public void buyers() throws Exception {
        assertEquals(500, r("POST", "/WSThirdParts/editBuyerList", "{'buyer':{'name':'Acme'}}").status());
        String id = buyer("Gone");
        assertTrue(s("GET", "/WSThirdParts/getBuyers", null).contains("Gone"));
        assertTrue(s("GET", "/WSThirdParts/getAllBuyers", null).contains("Acme"));
        assertEquals(g, js("GET", "/WSTemplate/getBuyerTemplates/" + id, null).get(0).get("parentID").asText());
        s("DELETE", "/WSThirdParts/deleteBuyer/" + id, null);
        assertEquals(500, r("DELETE", "/WSThirdParts/deleteBuyer/" + id, null).status());
        assertEquals(0, context().getDatabase().getCollection("templates").countDocuments(Filters.eq("buyerIDs", id)));
    }

    @Test
    public void thirdPartsMergeAndDelete() throws Exception {
        String id = part("Alpha", "P");
        part("Alpha", "P");
        String list = "{'buyerID':'" + b + "','textToSearch':'alp','searchMode':'CONTAINS'}";
        assertEquals(1, js("POST", "/WSThirdParts/getThirdPartJSON", list).get("count").asInt());
        s("POST", "/WSThirdParts/setTemplateAccountEntry", "{'thirdPartID':'" + id + "','templateAccountEntryList':[]}");
        assertEquals("v", js("GET", "/WSThirdParts/getThirdPart/" + id, null).get("values").get("k").asText());
        assertEquals("OK", s("DELETE", "/WSThirdParts/deleteThirdPart/" + id, null));
        assertEquals(0, js("POST", "/WSThirdParts/getThirdPartJSON", list).get("count").asInt());
        assertEquals(200, r("GET", "/WSThirdParts/getThirdPart/" + id, null).status());
        assertEquals("OK", s("DELETE", "/WSThirdParts/deleteThirdPart/" + id + "?deletePermanently=true", null));
        assertEquals(400, r("GET", "/WSThirdParts/getThirdPart/" + id, null).status());
    }

    @Test
    public void sharedThirdPartTemplates() throws Exception {
        String p1 = part("Beta Foods", "P"), p2 = part("Beta Foods Ltd", "P");
        for (String p : new String[]{p1, p2}) {
            update("THIRDPART", p, true, "{'indexUpdateMessageKey':'CHANGE_OUTPUT_TYPE','indexUpdateId':'amount','value':'STRING'}");
        }
        String t1 = own(p1), t2 = own(p2);
        assertTrue(s("POST", "/WSThirdParts/getSharedTemplate", "{'thirdPartName':'Beta Foods','templateID':'" + t1 + "','idParentTemplate':'" + g
                + "','limit':5}").contains(t2));
        assertEquals(t1, s("POST", "/WSThirdParts/shareTemplates", "{'mainTemplateId':'" + t1 + "','templateToMerge':'" + t2 + "'}"));
        assertEquals("true", s("GET", "/WSThirdParts/checkifShared/" + t1, null));
        String copy = s("POST", "/WSThirdParts/unshareTemplates", "{'thirdPartID':'" + p2 + "','sharedTemplateID':'" + t1 + "'}");
        assertEquals(copy, own(p2));
        assertEquals("false", s("GET", "/WSThirdParts/checkifShared/" + t1, null));
        s("GET", "/WSThirdParts/resetOneCustomizedIndexZone/" + p1 + "/amount/" + g, null);
        assertEquals("NUMBER", js("GET", "/WSTemplate/getTemplateByThirdPart/" + p1 + "?templateParentID=" + g, null)
                .get("extractors").get(0).get("outputType").asText());
        s("GET", "/WSThirdParts/resetCustomizedIndexZone/" + p1 + "/" + g, null);
        s("POST", "/WSTemplate/resetTemplate", "{'updateType':'thirdpart','updateID':'" + p2 + "','parentID':'" + g + "'}");
        assertNotEquals(copy, own(p2));
    }

    @Test
    public void indexTemplates() throws Exception {
        assertEquals(g, js("GET", "/WSTemplate/getGenericTemplateFromDocType?docType=DT", null).get("id").asText());
        assertEquals(500, r("GET", "/WSTemplate/getGenericTemplateFromDocType?docType=none", null).status());
        assertEquals(1, js("GET", "/WSTemplate/getGenericTemplates", null).size());
        assertEquals(0, js("GET", "/WSTemplate/getBuyerTemplates/" + b, null).get(0).get("extractors").size());
        String tpl = "{'buyerID':'" + b + "','keepIndexConfiguration':%s,'template':{'name':'X','documentType':'DT','extractors':[{'id':'x'}]}}";
        assertEquals("amount", js("POST", "/WSTemplate/createIndexTemplate", String.format(tpl, false)).get("extractors").get(0).get("id").asText());
        JsonNode kept = js("POST", "/WSTemplate/createIndexTemplate", String.format(tpl, true));
        assertEquals("x", kept.get("extractors").get(0).get("id").asText());
        assertEquals(400, r("POST", "/WSTemplate/createIndexTemplate", "{'buyerID':'" + b + "','template':{}}").status());
        assertEquals(3, js("GET", "/WSTemplate/getBuyerTemplates/" + b + "?withIndexInfos=true", null).size());
        s("POST", "/WSTemplate/editIndexTemplate", "{'buyerID':'" + b + "','template':" + kept.toString().replace("\"X\"", "\"Y\"") + "}");
        String id = kept.get("id").asText();
        assertEquals("Y", js("GET", "/WSTemplate/getBuyerTemplate/" + b + "?parentID=" + id, null).get("name").asText());
        s("DELETE", "/WSTemplate/deleteIndexTemplate/" + b + "/" + id, null);
        assertEquals(2, js("GET", "/WSTemplate/getBuyerTemplates/" + b, null).size());
    }

    @Test
    public void updateBundleAppliedThenReset() throws Exception {
        update("BUYER", b, false, "{'indexUpdateMessageKey':'ADD_INDEX','indexUpdateId':'date','value':{'id':'date','docIndexName':'Date'}}");
        update("BUYER", b, true, "{'indexUpdateMessageKey':'ADD_REGEX','indexUpdateId':'date','value':{'@type':'OBRegex','regex':'\\\\d+'}},"
                + "{'indexUpdateMessageKey':'CHANGE_OUTPUT_TYPE','indexUpdateId':'date','value':'DATE'},"
                + "{'indexUpdateMessageKey':'EDIT_DETECTOR','indexUpdateId':'','value':{'keywords':['invoice']}},"
                + "{'indexUpdateMessageKey':'TEMPLATE_KEYWORD_CHANGE','indexUpdateId':'','value':[{'value':'inv'}]}");
        String uri = "/WSTemplate/getBuyerTemplate/" + b + "?parentID=" + g;
        JsonNode tpl = js("GET", uri, null);
        assertEquals("invoice", tpl.get("detector").get("keywords").get(0).asText());
        JsonNode date = tpl.get("extractors").get(1);
        assertEquals("DATE", date.get("outputType").asText());
        assertEquals("\\d+", date.get("regexes").get(0).get("regex").asText());
        assertEquals("inv", js("GET", "/WSTemplate/getTemplateKeywords/" + b + "/" + g, null).get(0).get("value").asText());
        s("POST", "/WSTemplate/resetTemplate", "{'updateType':'BUYER','updateID':'" + b + "','parentID':'" + g + "'}");
        assertEquals(1, js("GET", uri, null).get("extractors").size());
        assertEquals(400, r("POST", "/WSTemplate/resetTemplate", "{'updateType':'X','updateID':'" + b + "','parentID':'" + g + "'}").status());
    }

    @Test
    public void keywordsAndIndexModels() throws Exception {
        s("POST", "/WSTemplate/EditTemplateKeywords", "{'buyerID':'" + b + "','templateID':'k','keywords':[{'value':'a'},{'value':'b'}]}");
        assertEquals(2, js("GET", "/WSTemplate/getTemplateKeywords/" + b + "/k", null).size());
        assertEquals(400, r("POST", "/WSTemplate/EditTemplateKeywords", "{'buyerID':'" + b + "','templateID':'k'}").status());
        assertEquals("Amount", js("GET", "/WSTemplate/getTypeIndexModels", null).get("NUMBER").get(0).get("docIndexName").asText());
    }

    @Test
    public void buyerTemplateSharing() throws Exception {
        String b2 = buyer("Other");
        String id = js("GET", "/WSTemplate/getBuyerTemplate/" + b + "?parentID=" + g, null).get("id").asText();
        s("POST", "/WSTemplate/shareBuyerTemplate", "{'templateParentID':'" + g + "','buyerSource':'" + b + "','buyerDestination':'" + b2 + "'}");
        assertEquals("true", s("GET", "/WSTemplate/checkIfBuyerTemplateIsShared/" + id, null));
        assertEquals(id, js("GET", "/WSTemplate/getBuyerTemplate/" + b2 + "?parentID=" + g, null).get("id").asText());
        s("POST", "/WSTemplate/unShareBuyerTemplate", "{'templateParentID':'" + g + "','buyer':'" + b2 + "'}");
        assertEquals("false", s("GET", "/WSTemplate/checkIfBuyerTemplateIsShared/" + id, null));
    }

    @Test
    public void thirdPartTypeTemplates() throws Exception {
        String type = js("POST", "/WSOBTypes/saveThirdPartType", "{'name':'Supplier'}").get("id").asText();
        part("Gamma", type);
        String id = js("GET", "/WSThirdPartTemplate/getFromThirdPartType/" + type, null).get("id").asText();
        String iban = js("POST", "/WSThirdPartTemplate/editIndex/" + id, "{'docIndexName':'IBAN'}").get("extractors").get(0).get("id").asText();
        assertEquals(id, js("GET", "/WSThirdPartTemplate/getFromBuyer/" + b, null).get(0).get("id").asText());
        s("DELETE", "/WSThirdPartTemplate/deleteIndex/" + id + "/" + iban, null);
        assertEquals(0, js("GET", "/WSThirdPartTemplate/getFromThirdPartType/" + type, null).get("extractors").size());
        assertEquals(500, r("GET", "/WSThirdPartTemplate/getFromThirdPartType/" + g, null).status());
    }

    @Test
    public void transcodValuesWalkUp() throws Exception {
        String p = part("Delta", "P");
        update("BUYER", b, true, "{'indexUpdateMessageKey':'ADD_TRANSCOD','indexUpdateId':'amount','value':{'contextSource':'BUYER','value':'A','transcod':'B'}},"
                + "{'indexUpdateMessageKey':'ADD_TRANSCOD','indexUpdateId':'amount','value':{'contextSource':'BUYER','value':'C','transcod':'D','override':true}}");
        String q = "/" + p + "/" + g + "/amount?context=THIRDPART&page=0&limit=10";
        assertEquals("B", js("GET", "/WSTranscod/getTranscodValues" + q, null).get(0).get("transcod").asText());
        assertEquals("D", js("GET", "/WSTranscod/getOverrideTranscodValues" + q, null).get(0).get("transcod").asText());
        assertEquals(500, r("GET", "/WSTranscod/getTranscodValues" + q.replace("THIRDPART", "NONE"), null).status());
    }
}
