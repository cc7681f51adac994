/*
 * Token-authenticated endpoints that list the connectors of the request's host context and save
 * one connector sent as JSON. Both build the connector service from a factory using the host
 * context taken from the request attributes.
 */
package controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.drarotro.common.request.OBAttrs;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.model.connectors.AConnector;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.connectors.IConnectorService;
import com.drarotro.easycapture.core.services.connectors.IConnectorServiceFactory;

import controllers.authentication.TokenAuthenticationAction;

import play.libs.Json;
import play.mvc.Action;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.With;

public class WSConnectors extends Controller {
    private final IConnectorServiceFactory connectorServiceFactory;

    @Inject
    public WSConnectors(IConnectorServiceFactory pConnectorServiceFactory) {
        connectorServiceFactory = pConnectorServiceFactory;
    }

    @With(TokenAuthenticationAction.class)
    public Result getConnectors(Http.Request request) {
        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        return Action.ok(Json.toJson(connectorServiceFactory.create(hostContext)
                .getAllConnectors()));

    }

    @With(TokenAuthenticationAction.class)
    public Result saveConnector(final Http.Request request) {
        final OBUser user = request.attrs().get(OBAttrs.USER);
        final JsonNode json = request.body().asJson();
        if (json == null) {
            return badRequest("Expecting Json data");
        }
        // The whole request body, not a nested key, is read as the connector.
        AConnector connector = Json.fromJson(json, AConnector.class);
        connectorServiceFactory.create(request.attrs()
                .get(OBAttrs.OB_CONTEXT))
                .saveConnector(connector, user);
        // The response serializes the same connector object that was passed to saveConnector, not
        // one read back from storage.
        return Action.ok(Json.toJson(connector));
    }
}
