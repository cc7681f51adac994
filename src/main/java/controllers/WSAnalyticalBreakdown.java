/*
 * Token-authenticated endpoints that read, delete and add analytical breakdown data for one buyer.
 * Each reads the user and the host context from request attributes, checks that the user may
 * access the buyer, and builds a per-host analytical breakdown service from its factory. Access
 * failures answer 500 with "Buyer not found" rather than an authorization status.
 */
package controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.drarotro.common.request.OBAttrs;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.AAnalyticalBreakdown;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.AVentilateGrid;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.Section;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.section.GroupSectionDetails;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.accounting.IAnalyticalBreakDownService;
import com.drarotro.easycapture.core.services.accounting.IAnalyticalBreakDownServiceFactory;
import com.drarotro.easycapture.core.services.corporate.IBuyerService;
import com.drarotro.easycapture.core.services.corporate.IBuyerServiceFactory;

import controllers.authentication.TokenAuthenticationAction;

import models.request.OBObjectID;

import play.libs.Json;
import play.mvc.Action;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.With;

public class WSAnalyticalBreakdown extends Controller {
    private final IBuyerServiceFactory buyerServiceFactory;
    private final IAnalyticalBreakDownServiceFactory analyticalBreakDownServiceFactory;

    @Inject
    public WSAnalyticalBreakdown(final IBuyerServiceFactory pBuyerServiceFactory, final IAnalyticalBreakDownServiceFactory pAnalyticalBreakDownServiceFactory) {
        buyerServiceFactory = pBuyerServiceFactory;
        analyticalBreakDownServiceFactory = pAnalyticalBreakDownServiceFactory;
    }

    @With(TokenAuthenticationAction.class)
    public Result getAnalyticalBreakdown(final Http.Request request, final OBObjectID buyerID) {
        OBUser user = request.attrs().get(OBAttrs.USER);
        if (!user.canAccessBuyer(buyerID.getId())) {
            return internalServerError("Buyer not found");
        }
        // The service is created from the host context of this request, so lookups stay within
        // that host.
        final IAnalyticalBreakDownService analyticalBreakDownService = analyticalBreakDownServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
        final AAnalyticalBreakdown analyticalBreakdown = analyticalBreakDownService.getAnalyticalBreakDownByBuyer(buyerID.getId());

        if (analyticalBreakdown != null) {
            return Action.ok(Json.toJson(analyticalBreakdown));
        }
        // A buyer with no breakdown still gets a 200, with an empty body instead of JSON.
        return Action.ok("");
    }

    @With(TokenAuthenticationAction.class)
    public Result removeBuyerAnalyticalBreakdown(final Http.Request request, final OBObjectID buyerID) {
        OBUser user = request.attrs().get(OBAttrs.USER);
        if (!user.canAccessBuyer(buyerID.getId())) {
            return internalServerError("Buyer not found");
        }

        final IAnalyticalBreakDownService analyticalBreakDownService = analyticalBreakDownServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
        // The count returned by the delete call is sent back as plain text, for example "0" when
        // the buyer had nothing to remove.
        return Action.ok(Long.toString(analyticalBreakDownService.deleteAnalyticalBreakDownForBuyer(buyerID.getId())));
    }

    /**
     * The body is parsed into optional parts first, and access is checked afterwards, so a request
     * without JSON gets a 400 even when the user could not access the buyer. Any field that is
     * absent stays null, and mandatory stays false.
     */
    @With(TokenAuthenticationAction.class)
    public Result addAnalyticalBreakdownPartToBuyer(final Http.Request request, final OBObjectID buyerID) {
        final JsonNode json = request.body().asJson();
        AVentilateGrid ventilatedGrid = null;
        Section[] section = null;
        String planName = null;
        String planCode = null;
        String ventilationClass = null;
        boolean mandatory = false;
        GroupSectionDetails groupSectionDetails = null;

        if (json == null) {
            return badRequest("Expecting Json data");
        }

        // A JsonNode's toString is never empty for a present node, since even an empty object
        // prints "{}", so these checks pass whenever the key exists.
        if (json.get("ventilateGrid") != null && !json.get("ventilateGrid").toString().isEmpty()) {
            ventilatedGrid = Json.fromJson(json.get("ventilateGrid"), AVentilateGrid.class);
        }
        if (json.get("groupSectionDetails") != null && !json.get("groupSectionDetails").toString().isEmpty()) {
            groupSectionDetails = Json.fromJson(json.get("groupSectionDetails"), GroupSectionDetails.class);
        }
        if (json.get("section") != null && !json.get("section").toString().isEmpty()) {
            section = Json.fromJson(json.get("section"), Section[].class);
        }
        // hasNonNull rejects an explicit JSON null, but an empty string prints as two quote
        // characters, so it still passes and reaches the service as "".
        if (json.hasNonNull("planName") && !json.get("planName").toString().isEmpty()) {
            planName = json.get("planName").asText();
        }
        if (json.hasNonNull("planCode") && !json.get("planCode").toString().isEmpty()) {
            planCode = json.get("planCode").asText();
        }
        if (json.hasNonNull("ventilationClass") && !json.get("ventilationClass").toString().isEmpty()) {
            ventilationClass = json.get("ventilationClass").asText();
        }
        // asBoolean turns any present value into a boolean, and an explicit JSON null gives false,
        // the same as an absent key.
        if (json.get("mandatory") != null) {
            mandatory = json.get("mandatory").asBoolean();
        }

        OBUser user = request.attrs().get(OBAttrs.USER);
        final HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        IBuyerService buyerService = buyerServiceFactory.create(hostContext);
        Buyer buyer = buyerService.getBuyerByID(buyerID.getId());
        // Both conditions must hold: the user's buyer right and a buyer that actually exists in
        // this host, so an unknown ID with valid rights is also refused.
        if (user.canAccessBuyer(buyerID.getId()) && buyer != null) {
            final IAnalyticalBreakDownService analyticalBreakDownService = analyticalBreakDownServiceFactory.create(hostContext);
            analyticalBreakDownService.addAnalyticalBreakdownPartToBuyer(buyerID.getId(), ventilationClass, planName, planCode, mandatory, groupSectionDetails, section, ventilatedGrid);
            return Action.ok("OK");
        }
        return internalServerError("Buyer not found");
    }


}
