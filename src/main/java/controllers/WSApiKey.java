/*
 * Token-authenticated endpoints that list, delete and create API keys for the request's host
 * context. Each builds its API key service from the factory using the host context stored in the
 * request attributes. Only key creation reads the user, and it ties the new key to that user.
 */
package controllers;

import com.google.inject.Inject;
import com.drarotro.common.request.OBAttrs;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.users.OBAPIKey;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.user.IOBAPIKeyService;
import com.drarotro.easycapture.core.services.user.IOBAPIKeyServiceFactory;

import controllers.authentication.TokenAuthenticationAction;

import play.libs.Json;
import play.mvc.Action;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.With;

public class WSApiKey extends Controller {
    private final IOBAPIKeyServiceFactory apiKeyServiceFactory;

    @Inject
    public WSApiKey(final IOBAPIKeyServiceFactory pApiKeyServiceFactory) {
        apiKeyServiceFactory = pApiKeyServiceFactory;
    }

    @With(TokenAuthenticationAction.class)
    public Result getAllApiKey(final Http.Request request) {
        final HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        return Action.ok(Json.toJson(apiKeyServiceFactory.create(hostContext).getAllAPIKey()));
    }

    @With(TokenAuthenticationAction.class)
    public Result deleteApiKey(final Http.Request request, String pID) {
        // Empty or null IDs are rejected before any service is built, with a 400.
        if (pID == null || pID.isEmpty()) {
            return badRequest("parameter [id] cannot be null or empty");
        }
        final HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        boolean success = apiKeyServiceFactory.create(hostContext).deleteAPIKey(pID);
        if (success) {
            return Action.ok();
        } else {
            // The service reports failure as false, not as an exception, and that becomes a 500
            // naming the requested ID.
            return internalServerError("Cannot delete API key with ID " + pID);
        }

    }

    @With(TokenAuthenticationAction.class)
    public Result getApiKey(final Http.Request request, final String name, final Long expirationDate) {
        OBUser user = request.attrs().get(OBAttrs.USER);
        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        // Without a user attribute, no key can be tied to anyone, so the request gets a 401 before
        // the service is created.
        if (user == null) {
            return unauthorized();
        }

        try {
            OBAPIKey apiKey = apiKeyServiceFactory.create(hostContext).generateUserAPIKey(user, name,
                    expirationDate);
            return Action.ok(Json.toJson(apiKey));
        } catch (OBException e) {
            // Failures reported by the service as OBException become a 400 carrying the exception
            // message.
            return Action.badRequest(e.getMessage());
        }
    }
}
