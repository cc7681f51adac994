/*
 * Runs scripts supplied in the request body through a script service created per request from the
 * request's HostContext, and returns a CompletionStage of Result. Every validation failure is
 * returned as an already-completed future, so the method has one return type on all paths.
 * debugScript picks a parameter class from the "type" field and evaluates raw source for a list of
 * gateways. evaluateScriptIndex forwards index-evaluation fields to the service. In both, the
 * service's result is mapped to 200 with JSON, or to 500 when it is null.
 */
package controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.drarotro.common.request.OBAttrs;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.configuration.GeneralAccountingConfiguration;
import com.drarotro.easycapture.core.business.flatDetections.index.AIndexInfo;
import com.drarotro.easycapture.core.model.scripts.AccountEntryExportScriptParameters;
import com.drarotro.easycapture.core.model.scripts.DocumentExportScriptParameters;
import com.drarotro.easycapture.core.model.scripts.OBScriptedObj;
import com.drarotro.easycapture.core.model.scripts.ScriptIndexParameters;
import com.drarotro.easycapture.core.model.scripts.ScriptLabelParameters;
import com.drarotro.easycapture.core.model.scripts.ScriptParameters;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.scripting.IScriptService;
import com.drarotro.easycapture.core.services.scripting.IScriptServiceFactory;

import controllers.authentication.TokenAuthenticationAction;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import play.libs.Json;
import play.mvc.Action;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.With;

public class WSScript extends Controller {

    /**
     * The only field, set by the injected constructor. A script service is obtained from it on
     * each request.
     */
    private final IScriptServiceFactory scriptServiceFactory;

    @Inject
    public WSScript(IScriptServiceFactory pScriptServiceFactory) {
        this.scriptServiceFactory = pScriptServiceFactory;
    }

    /**
     * Debug a script
     */
    @With(TokenAuthenticationAction.class)
    public CompletionStage<Result> debugScript(Http.Request request) {
        JsonNode json = request.body().asJson();

        if (json == null) {
            return CompletableFuture.completedFuture(badRequest("Expecting Json data"));
        } else {

            // path returns a missing node rather than null for an absent key, so isTextual is
            // false and the check needs no null test. get is read only after isTextual has passed,
            // and empty text is also rejected.
            if (!json.path("script").isTextual() || json.get("script").textValue().isEmpty()) {
                return CompletableFuture.completedFuture(badRequest("Missing parameter [script]"));
            }

            if (!json.path("type").isTextual() || json.get("type").textValue().isEmpty()) {
                return CompletableFuture.completedFuture(badRequest("Missing parameter [type]"));
            }

            // Both an absent key and an explicit JSON null are rejected. After binding to a string
            // array, an empty array such as [] is caught by the size check and gets its own 400
            // message.
            if (json.get("idGateway") == null || json.get("idGateway").isNull()) {
                return CompletableFuture.completedFuture(badRequest("Missing parameter [idGateway]"));
            }

            List<String> idGateway = Lists.newArrayList(Json.fromJson(json.get("idGateway"), String[].class));
            if (idGateway.size() < 1) {
                return CompletableFuture.completedFuture(badRequest("Empty parameter [idGateway]"));
            }

            String type = json.get("type").textValue();
            String script = json.get("script").textValue();

            ScriptParameters scriptParameters;

            // The type string chooses the parameter class. Both export types get a new default
            // GeneralAccountingConfiguration. Any other value, including a wrong-case name,
            // returns 400 before a service is created.
            switch (type) {

                case "ScriptIndex":
                    scriptParameters = new ScriptIndexParameters();
                    break;
                case "ScriptLabel":
                    scriptParameters = new ScriptLabelParameters();
                    break;
                case "ScriptExportAccountEntry":
                    scriptParameters = new AccountEntryExportScriptParameters(new GeneralAccountingConfiguration());
                    break;
                case "ScriptExportDocument":
                    scriptParameters = new DocumentExportScriptParameters(new GeneralAccountingConfiguration());
                    break;
                default:
                    return CompletableFuture.completedFuture(Action.badRequest("Bad value for parameter type"));
            }

            HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);

            IScriptService scriptService = this.scriptServiceFactory.create(hostContext);

            // The acting user is attached to the parameters before evaluation, so the script runs
            // with the caller's user.
            scriptParameters.setUser(request.attrs().get(OBAttrs.USER));

            // The source is wrapped under the fixed name "Debug Script" with the gateway list. A
            // null evaluation result becomes 500.
            return scriptService.evaluateSourceCode(new OBScriptedObj("Debug Script", script, idGateway), scriptParameters)
                    .thenApply(jseResult -> jseResult != null ? Action.ok(Json.toJson(jseResult)) : internalServerError());
        }
    }

    /**
     * Evaluate script index
     */
    @With(TokenAuthenticationAction.class)
    public CompletionStage<Result> evaluateScriptIndex(Http.Request request) {

        JsonNode json = request.body().asJson();
        if (json == null) {
            return CompletableFuture.completedFuture(badRequest("Expecting Json data"));
        }

        // Each check rejects only a missing key. A present node's JSON text is never empty. An
        // empty string value serializes as two quote characters, and a JSON null as the text null,
        // so both pass these checks.
        if (json.get("idUnit") == null || json.get("idUnit").toString().isEmpty()) {
            return CompletableFuture.completedFuture(badRequest("Missing parameter [idUnit]"));
        }

        if (json.get("parentTemplateID") == null || json.get("parentTemplateID").toString().isEmpty()) {
            return CompletableFuture.completedFuture(badRequest("Missing parameter [parentTemplateID]"));
        }

        if (json.get("indexID") == null || json.get("indexID").toString().isEmpty()) {
            return CompletableFuture.completedFuture(badRequest("Missing parameter [indexID]"));
        }

        if (json.get("indexes") == null || json.get("indexes").toString().isEmpty()) {
            return CompletableFuture.completedFuture(badRequest("Missing parameter [indexes]"));
        }

        if (json.get("documentBeanID") == null || json.get("documentBeanID").toString().isEmpty()) {
            return CompletableFuture.completedFuture(badRequest("Missing parameter [documentBeanID]"));
        }

        // Jackson's asInt parses numeric text, so "12" gives 12 and non-numeric text gives 0.
        // textValue returns null for non-text nodes, so a numeric documentBeanID or indexID
        // reaches the service as null.
        int idUnit = json.get("idUnit").asInt();
        String documentBeanID = json.get("documentBeanID").textValue();
        String parentTemplateID = json.get("parentTemplateID").textValue();
        String indexID = json.get("indexID").textValue();
        // buyerID and thirdPartID are optional and become null when absent.
        String buyerID = json.get("buyerID") == null || json.get("buyerID").toString().isEmpty() ? null : json.get("buyerID").textValue();
        String thirdPartID = json.get("thirdPartID") == null || json.get("thirdPartID").toString().isEmpty() ? null : json.get("thirdPartID").textValue();
        List<AIndexInfo> indexes = Lists.newArrayList(Json.fromJson(json.get("indexes"), AIndexInfo[].class));

        OBUser user = request.attrs().get(OBAttrs.USER);

        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);

        IScriptService scriptService = this.scriptServiceFactory.create(hostContext);

        // All inputs are forwarded together with the user. The future's result is mapped as in
        // debugScript, with null giving 500.
        return scriptService.evaluateScriptIndex(idUnit, buyerID, thirdPartID, parentTemplateID, indexID, indexes, documentBeanID, user)
                .thenApply(jseResult -> jseResult != null ? ok(Json.toJson(jseResult)) : internalServerError());
    }
}
