package controllers;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.drarotro.common.request.OBAttrs;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.services.logs.ILogServiceFactory;

import controllers.authentication.TokenAuthenticationAction;

import models.request.OBObjectID;

import play.libs.Json;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.With;

@Singleton
public class WSLogs extends Controller {

    private final ILogServiceFactory logServiceFactory;

    @Inject
    public WSLogs(ILogServiceFactory pLogServiceFactory) {
        this.logServiceFactory = pLogServiceFactory;
    }

    /**
     * Checks logs integrity between children => Global check of the log tree
     */
    @With(TokenAuthenticationAction.class)
    public Result checkAllLogsIntegrity(Http.Request request) {
        return ok(Json.toJson(this.logServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).checkTreeLogIntegrity()));
    }

    /**
     * Get logs by filters
     *
     * @param targetID  String
     * @param topic     (The topic concerned by the logs)
     * @param action    (The action performed on the target)
     * @param user      (user initializing the log)
     * @param startDate of logs search
     * @param endDate   of the logs search
     * @param limit     number of logs returned
     * @param page      logs returned
     * @return logs
     */
    @With(TokenAuthenticationAction.class)
    public Result getLogs(Http.Request request, String targetID, String topic, String action, String user, String startDate, String endDate, int limit, int page) {
        try {
            long count = this.logServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).getNbLogs(targetID, topic, action, user, startDate, endDate);
            Iterable<Log> logs = this.logServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).getLogs(targetID, topic, action, user, startDate, endDate, limit, page);

            ObjectNode resultJSON = Json.newObject();
            resultJSON.put("count", count);
            ArrayNode arrayNode = resultJSON.putArray("items");
            logs.forEach(log -> arrayNode.add(Json.toJson(log)));
            return ok(Json.toJson(resultJSON));
        } catch (IllegalArgumentException iae) {
            return badRequest(Json.toJson(iae));
        }
    }

    /**
     * Checks log tree integrity => User must have corresponding rights on log
     */
    @With(TokenAuthenticationAction.class)
    public Result checkLogIntegrity(Http.Request request, OBObjectID pLogID) {
        try {
            return ok(Json.toJson(this.logServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).checkLogNodeIntegrity(pLogID.getId())));
        } catch (IllegalArgumentException iae) {
            return badRequest(Json.toJson(iae));
        }
    }
}
