import com.drarotro.common.utils.ProgressionIndicator;
import com.fasterxml.jackson.databind.JsonNode;
import org.junit.BeforeClass;
import org.junit.Test;
import play.libs.Json;
import play.mvc.Result;
import play.mvc.Results;

import static org.junit.Assert.*;
import static play.test.Helpers.contentAsString;

// J27-J35. In uris and bodies: ' is ", $b the buyer, $g the generic template, a leading - a DELETE.
public class TemplatesTest extends TestApp {
    static String t, g = "", b = "", G = "/WSTemplate/", P = "/WSThirdParts/";

    @BeforeClass
    public static void startApp() throws Exception {
        start(db -> {
        });
        t = login();
        g = js(G + "createIndexTemplate", "{'buyerID':'CAPTURE_GENERIC_CONSTANT','keepIndexConfiguration':0,'template':"
                + "{'documentType':'DT','extractors':[{'id':'amount','docIndexName':'Amount','outputType':'NUMBER'}]}}").get("id").asText();
        b = s(P + "editBuyerList", "{'buyer':{'name':'Acme'}}");
    }

    static Result res(String pUri, String pBody) throws Exception {
        String m = pUri.startsWith("-") ? "DELETE" : pBody == null ? "GET" : "POST", u = pUri.replace("$b", b).replace("$g", g);
        try {
            return call(m, u.replace("-/", "/"), t, pBody == null ? null : Json.parse(pBody.replace("$b", b).replace("$g", g).replace('\'', '"')));
        } catch (RuntimeException e) {
            return Results.internalServerError();
        } finally {
            for (int i = 0; i < 99 && context().getProgressionIndicatorFromType(ProgressionIndicator.TYPE.Template).getProgressions()
                    .values().stream().anyMatch(p -> !p.isFinished()); i++) {
                Thread.sleep(50);
            }
        }
    }

    static int r(String pUri, String pBody) throws Exception {
        return res(pUri, pBody).status();
    }

    static String s(String pUri, String pBody) throws Exception {
        Result result = res(pUri, pBody);
        assertEquals(pUri, 200, result.status());
        return contentAsString(result);
    }

    static JsonNode js(String pUri, String pBody) throws Exception {
        return Json.parse(s(pUri, pBody));
    }

    static String part(String pName, String pType) throws Exception {
        return js(P + "addThirdPart", "{'name':'" + pName + "','buyerID':'$b','partType':'" + pType + "'}").path("id").asText();
    }

    static void update(String pType, String pOwner, String... pMessages) throws Exception {
        s(G + "updateMessages/" + pType + "/$g/" + pOwner, "{'messages':[" + String.join(",", pMessages) + "]}");
    }

    static String m(String pKey, String pIndex, String pValue) {
        return "{'indexUpdateMessageKey':'" + pKey + "','indexUpdateId':'" + pIndex + "','value':" + pValue + "}";
    }

    static String own(String pPart) throws Exception {
        return js(G + "getTemplateByThirdPart/" + pPart + "?templateParentID=$g", null).get("id").asText();
    }

    @Test
    public void buyers() throws Exception {
        assertEquals(500, r(P + "editBuyerList", "{'buyer':{'name':'Acme'}}"));
        String id = s(P + "editBuyerList", "{'buyer':{'name':'Gone'}}");
        assertTrue(s(P + "getBuyers", null).contains("Gone"));
        s("-" + P + "deleteBuyer/" + id, null);
        assertEquals(500, r(G + "getBuyerTemplates/" + id, null));
    }

    @Test
    public void thirdPartsMergeAndDelete() throws Exception {
        String id = part("Alpha", "P"), list = "{'buyerID':'$b','textToSearch':'lph','searchMode':'CONTAINS'}";
        part("Alpha", "P");
        assertEquals(1, js(P + "getThirdPartJSON", list).get("count").asInt());
        assertEquals("OK", s("-" + P + "deleteThirdPart/" + id, null));
        assertEquals(0, js(P + "getThirdPartJSON", list).get("count").asInt());
        assertTrue(s(P + "getThirdPart/" + id, null).contains("\"deleted\":true"));
        assertEquals("OK", s("-" + P + "deleteThirdPart/" + id + "?deletePermanently=true", null));
        assertEquals(400, r(P + "getThirdPart/" + id, null));
    }

    @Test
    public void sharedThirdPartTemplates() throws Exception {
        String p1 = part("Beta Foods", "P"), p2 = part("Beta Foods Ltd", "P");
        for (String p : new String[]{p1, p2}) {
            update("THIRDPART", p + "?isLast=1", m("CHANGE_OUTPUT_TYPE", "amount", "'STRING'"));
        }
        String t1 = own(p1), t2 = own(p2);
        assertTrue(s(P + "getSharedTemplate", "{'thirdPartName':'Beta','templateID':'" + t1 + "','idParentTemplate':'$g','limit':5}").contains(t2));
        assertEquals(t1, s(P + "shareTemplates", "{'mainTemplateId':'" + t1 + "','templateToMerge':'" + t2 + "'}"));
        assertEquals("true", s(P + "checkifShared/" + t1, null));
        String copy = s(P + "unshareTemplates", "{'thirdPartID':'" + p2 + "','sharedTemplateID':'" + t1 + "'}");
        assertEquals(copy, own(p2));
        assertEquals("false", s(P + "checkifShared/" + t1, null));
        s(P + "resetOneCustomizedIndexZone/" + p1 + "/amount/$g", null);
        assertTrue(s(G + "getTemplateByThirdPart/" + p1 + "?templateParentID=$g", null).contains("NUMBER"));
        s(P + "resetCustomizedIndexZone/" + p1 + "/$g", null);
    }

    @Test
    public void indexTemplates() throws Exception {
        assertEquals(g, js(G + "getGenericTemplateFromDocType?docType=DT", null).get("id").asText());
        String tpl = "{'buyerID':'$b','keepIndexConfiguration':%s,'template':{'name':'X','documentType':'DT','extractors':[{'id':'x'}]}}";
        assertTrue(s(G + "createIndexTemplate", String.format(tpl, 0)).contains("amount"));
        JsonNode kept = js(G + "createIndexTemplate", String.format(tpl, 1));
        assertTrue(kept.toString().contains("[{\"id\":\"x"));
        s(G + "editIndexTemplate", "{'buyerID':'$b','template':" + kept.toString().replace("X", "Y") + "}");
        String id = kept.get("id").asText();
        assertEquals("Y", js(G + "getBuyerTemplate/$b?parentID=" + id, null).get("name").asText());
        s("-" + G + "deleteIndexTemplate/$b/" + id, null);
        assertEquals(2, js(G + "getBuyerTemplates/$b", null).size());
    }

    @Test
    public void updateBundleAppliedAndKeywords() throws Exception {
        update("BUYER", "$b", m("ADD_INDEX", "d", "{'id':'d'}"));
        update("BUYER", "$b?isLast=1", m("ADD_REGEX", "d", "{'@type':'OBRegex','regex':'x'}"), m("CHANGE_OUTPUT_TYPE", "d", "'DATE'"),
                m("TEMPLATE_KEYWORD_CHANGE", "", "[{'value':'kw'}]"));
        String uri = G + "getBuyerTemplate/$b?parentID=$g";
        JsonNode d = js(uri, null).get("extractors").get(1);
        assertEquals("DATE", d.get("outputType").asText());
        assertEquals("x", d.get("regexes").get(0).get("regex").asText());
        assertTrue(s(G + "getTemplateKeywords/$b/$g", null).contains("kw"));
        s(G + "resetTemplate", "{'updateType':'BUYER','updateID':'$b','parentID':'$g'}");
        assertEquals(1, js(uri, null).get("extractors").size());
        s(G + "EditTemplateKeywords", "{'buyerID':'$b','templateID':'k','keywords':[{'value':'a'},{'value':'b'}]}");
        assertEquals(2, js(G + "getTemplateKeywords/$b/k", null).size());
        assertTrue(s(G + "getTypeIndexModels", null).startsWith("{\"NUMBER\":[{\"id\":\"amount"));
    }

    @Test
    public void buyerTemplateSharing() throws Exception {
        String b2 = s(P + "editBuyerList", "{'buyer':{'name':'Other'}}"), q = "{'templateParentID':'$g','buyer";
        String id = js(G + "getBuyerTemplate/$b?parentID=$g", null).get("id").asText();
        s(G + "shareBuyerTemplate", q + "Source':'$b','buyerDestination':'" + b2 + "'}");
        assertEquals("true", s(G + "checkIfBuyerTemplateIsShared/" + id, null));
        s(G + "unShareBuyerTemplate", q + "':'" + b2 + "'}");
        assertEquals("false", s(G + "checkIfBuyerTemplateIsShared/" + id, null));
    }

    @Test
    public void thirdPartTypeTemplates() throws Exception {
        String type = js("/WSOBTypes/saveThirdPartType", "{'name':'Supplier'}").get("id").asText(), T = "/WSThirdPartTemplate/";
        part("Gamma", type);
        String id = js(T + "getFromThirdPartType/" + type, null).get("id").asText();
        String x = js(T + "editIndex/" + id, "{'docIndexName':'IBAN'}").get("extractors").get(0).get("id").asText();
        assertEquals(id, js(T + "getFromBuyer/$b", null).get(0).get("id").asText());
        s("-" + T + "deleteIndex/" + id + "/" + x, null);
        assertEquals(0, js(T + "getFromThirdPartType/" + type, null).get("extractors").size());
    }

    @Test
    public void transcodValuesWalkUp() throws Exception {
        String v = "{'contextSource':'BUYER','value':'A','transcod':'B'", q = "/" + part("Delta", "P") + "/$g/amount?page=0&limit=9&context=";
        update("BUYER", "$b?isLast=1", m("ADD_TRANSCOD", "amount", v + "}"), m("ADD_TRANSCOD", "amount", v.replace("'B'", "'O'") + ",'override':1}"));
        assertTrue(s("/WSTranscod/getTranscodValues" + q + "THIRDPART", null).contains("\"B\""));
        assertTrue(s("/WSTranscod/getOverrideTranscodValues" + q + "THIRDPART", null).contains("\"O\""));
        assertEquals(500, r("/WSTranscod/getTranscodValues" + q + "NONE", null));
    }
}
