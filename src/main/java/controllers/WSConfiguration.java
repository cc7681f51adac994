/*
 * Token-authenticated endpoints that read and save the host configuration of the request's host
 * context. Both endpoints allow only users with the MANAGE_CONFIGURATION page right and build the
 * configuration service from a factory for that host. Saving passes the user to the service along
 * with the configuration.
 */
package controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.drarotro.common.request.OBAttrs;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.context.configuration.HostConfiguration;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.model.users.Rights.PAGE_RIGHT;
import com.drarotro.easycapture.core.services.configuration.IHostConfigurationService;
import com.drarotro.easycapture.core.services.configuration.IHostConfigurationServiceFactory;

import controllers.authentication.TokenAuthenticationAction;

import play.libs.Json;
import play.mvc.Action;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.With;

public class WSConfiguration extends Controller {
    private final IHostConfigurationServiceFactory hostConfigurationServiceFactory;

    @Inject
    public WSConfiguration(IHostConfigurationServiceFactory pHostConfigurationServiceFactory) {
        this.hostConfigurationServiceFactory = pHostConfigurationServiceFactory;
    }

    @With(TokenAuthenticationAction.class)
    public Result getHostConfiguration(final Http.Request request){
        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        // The service is built before the right is checked, so it is created even for requests
        // that end as 401.
        IHostConfigurationService hostConfigurationService = hostConfigurationServiceFactory.create(hostContext);
        OBUser user = request.attrs().get(OBAttrs.USER);
        if (user != null && user.canAccessPage(PAGE_RIGHT.MANAGE_CONFIGURATION)){
            HostConfiguration hostConf = hostConfigurationService.getHostConfiguration();
            if (hostConf != null){
                return Action.ok(Json.toJson(hostConf));
            }
            // An authorized user with no stored configuration gets a 500 rather than an empty
            // body.
            return Action.internalServerError("No configuration found");
        } else {
            return unauthorized("You don't have enough right to manage configuration");
        }
    }

    /**
     * Checks run in this order: missing JSON body (400), missing configuration key (400), missing
     * user or right (401), then a configuration that deserialized to null (500).
     */
    @With(TokenAuthenticationAction.class)
    public Result editHostConfiguration(final Http.Request request){
        final JsonNode json = request.body().asJson();
        if (json == null) {
            return badRequest("Expecting Json data");
        }
        // The configuration key is read from the body and parsed before the rights check, so a
        // body that cannot be parsed fails before authorization is considered.
        if (json.get("configuration") != null && !json.get("configuration").toString().isEmpty()) {
            HostConfiguration configuration = Json.fromJson(json.get("configuration"), HostConfiguration.class);
            HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
            OBUser user = request.attrs().get(OBAttrs.USER);
            if (user != null && user.canAccessPage(PAGE_RIGHT.MANAGE_CONFIGURATION)){
                IHostConfigurationService hostConfigurationService = hostConfigurationServiceFactory.create(hostContext);
                if (configuration != null) {
                    hostConfigurationService.save(configuration, user);
                    return ok("Configuration saved");
                }
                return internalServerError("Impossible to save configuration");
            } else {
                return unauthorized("You don't have enough right to manage configuration");
            }
        } else {
            return badRequest("Missing parameter [configuration]");
        }
    }
}
