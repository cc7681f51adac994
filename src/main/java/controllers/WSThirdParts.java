/*
 * Play controller exposing web-service endpoints for buyers, third parts and template sharing.
 * Each action reads the HostContext (and, where needed, the OBUser) from request attributes,
 * builds a per-context service from an injected factory, and returns either the service result as
 * JSON or a short text status. The GET-parameter and JSON-body third-part searches both normalise
 * their inputs and then call getThirdPartResult. Single and batch additions both go through
 * manageThirdPartEdition, which merges with an existing third part of the same buyer, name and
 * type before saving and logging.
 */
package controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.inject.Inject;
import com.drarotro.common.request.OBAttrs;
import com.drarotro.common.utils.OBLogger;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.entries.TemplateAccountEntry;
import com.drarotro.easycapture.core.dao.bean.DaoDatabaseException;
import com.drarotro.easycapture.core.model.Autocomplete;
import com.drarotro.easycapture.core.model.exceptions.OBSimilarObjectException;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.corporate.IBuyerService;
import com.drarotro.easycapture.core.services.corporate.IBuyerServiceFactory;
import com.drarotro.easycapture.core.services.corporate.IThirdPartService;
import com.drarotro.easycapture.core.services.corporate.IThirdPartServiceFactory;
import com.drarotro.easycapture.core.services.logs.ILogService;
import com.drarotro.easycapture.core.services.logs.ILogServiceFactory;
import com.drarotro.easycapture.core.services.template.IAssociatedTemplateService;
import com.drarotro.easycapture.core.services.template.IAssociatedTemplateServiceFactory;
import com.drarotro.easycapture.core.services.translation.IMessagesI18n;
import com.drarotro.easycapture.core.services.translation.IMessagesI18nFactory;

import controllers.authentication.AnyAuthenticationAction;
import controllers.authentication.TokenAuthenticationAction;

import java.net.UnknownHostException;
import java.util.Arrays;

import models.request.OBObjectID;

import play.libs.Json;
import play.mvc.Action;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.With;

public class WSThirdParts extends Controller {

    /**
     * Only factories are held, never services, so each request gets a service bound to its own
     * HostContext and the controller keeps no per-host state between calls.
     */
    final private OBLogger logger;
    final private IBuyerServiceFactory buyerServiceFactory;
    final private IThirdPartServiceFactory thirdPartServiceFactory;
    final private ILogServiceFactory logServiceFactory;
    final private IAssociatedTemplateServiceFactory associatedTemplateServiceFactory;
    final private IMessagesI18nFactory messagesI18nFactory;

    /**
     * The constructor is Guice-injected with the five factories; the logger is built here rather
     * than injected.
     */
    @Inject
    public WSThirdParts(final IBuyerServiceFactory pBuyerServiceFactory, final IThirdPartServiceFactory pThirdPartServiceFactory,
                        final ILogServiceFactory pLogServiceFactory, final IAssociatedTemplateServiceFactory pIAssociatedTemplateServiceFactory,
                        final IMessagesI18nFactory pMessagesI18nFactory) {

        buyerServiceFactory = pBuyerServiceFactory;
        thirdPartServiceFactory = pThirdPartServiceFactory;
        associatedTemplateServiceFactory = pIAssociatedTemplateServiceFactory;
        logServiceFactory = pLogServiceFactory;
        messagesI18nFactory = pMessagesI18nFactory;
        logger = new OBLogger(WSThirdParts.class);
    }

    /**
     * Looks up the buyer, removes it, then sends a DELETE audit log carrying the translated
     * message, the buyer id and the user login. An unknown id returns 500 "can't find buyer". An
     * UnknownHostException or DaoDatabaseException from lookup, removal or logging is logged and
     * falls through to the generic 500 at the end.
     */
    @With(TokenAuthenticationAction.class)
    public Result deleteBuyer(Http.Request request, String id) {
        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        try {
            // The context is read from the attributes again; it is the same value already held in
            // hostContext.
            IBuyerService buyerService = buyerServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
            Buyer buyer = buyerService.getBuyerByID(id);
            if (buyer != null) {
                buyerService.removeBuyer(buyer);
                OBUser user = request.attrs().get(OBAttrs.USER);
                ILogService logService = logServiceFactory.create(hostContext);
                logService.sendAddLog(new Log(messagesI18nFactory.create(hostContext).getMessage("log.message.buyer.delete"),
                                              Log.ACTION.DELETE, Log.TOPIC.BUYERS, buyer.getIdString(), user.getLogin()));
                return Action.ok("OK");
            } else {
                return internalServerError("can't find buyer " + id);
            }
        } catch (UnknownHostException | DaoDatabaseException e) {
            logger.error(hostContext, "can't delete buyer " + id, e);
        }
        return internalServerError("can't delete buyer " + id);
    }

    /**
     * Only a null id is rejected. Any non-null id is looked up, and the lookup result is
     * serialised with status 200 whether or not a buyer was found.
     */
    @With(TokenAuthenticationAction.class)
    public Result getBuyer(Http.Request request, String id) {
        if (id != null) {
            IBuyerService buyerService = buyerServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
            return Action.ok(Json.toJson(buyerService.getBuyerByID(id)));
        }
        return internalServerError("Impossible to get buyer : " + id);
    }

    /**
     * This action uses AnyAuthenticationAction instead of the token action, and passes the user so
     * the service can restrict the list it returns.
     */
    @With(AnyAuthenticationAction.class)
    public Result getBuyers(Http.Request request) {
        OBUser user = request.attrs().get(OBAttrs.USER);
        JsonNode returnText = Json.toJson(buyerServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).getAllBuyers(user));
        return Action.ok(returnText);
    }

    /**
     * This is the unrestricted variant: getAllBuyers is called with no user argument.
     */
    @With(TokenAuthenticationAction.class)
    public Result getAllBuyers(Http.Request request) {
        JsonNode returnText = Json.toJson(buyerServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).getAllBuyers());
        return Action.ok(returnText);
    }

    /* THIRD PARTS */

    @With(TokenAuthenticationAction.class)
    public Result getThirdPartGET(Http.Request request, String buyerId, String textToSearch, String nbMax,
                                  String searchMode, String pThirdPartType, String page, String pSortField, boolean includeTAE) {
        // "_" is the path placeholder for "not given". Both "_" and a value that is not an exact,
        // case-sensitive constant name keep START_WITH, because valueOf throws
        // IllegalArgumentException for unknown names.
        Autocomplete.SearchMode searchModeM = Autocomplete.SearchMode.START_WITH;
        if (!"_".equals(searchMode)) {
            try {
                searchModeM = Autocomplete.SearchMode.valueOf(searchMode);
            } catch (IllegalArgumentException e) {
                // Unknown search mode, keep START_WITH
            }
        }
        // A null, empty or "_" value becomes -1, and anything else is parsed. For example, "20"
        // gives 20, while a non-numeric value such as "ten" throws a NumberFormatException that is
        // not caught here. The page default is also -1 here, whereas the JSON variant defaults
        // page to 0.
        int nbMaxI = nbMax != null && !nbMax.isEmpty() && !nbMax.equals("_") ? Integer.parseInt(nbMax) : -1;
        int pageI = page != null && !page.isEmpty() && !page.equals("_") ? Integer.parseInt(page) : -1;
        // buyerId, textToSearch, type and sortField are forwarded unchanged, including any "_"
        // placeholders.
        return getThirdPartResult(request, nbMaxI, pageI, buyerId, textToSearch, searchModeM, pThirdPartType, pSortField, includeTAE);
    }

    @With(TokenAuthenticationAction.class)
    public Result getThirdPartJSON(Http.Request request) {
        // These defaults mirror the GET convention: "_" marks an absent string filter, nbMax -1
        // means no limit given, and includeTAE starts as true.
        int nbMaxI = -1;
        int pageI = 0;
        boolean includeTAE = true;


        String buyerId = "_";
        String textToSearch = "_";
        Autocomplete.SearchMode searchModeM = Autocomplete.SearchMode.START_WITH;
        String pType = "_";
        String pSortField = "_";
        // asJson returns null when the body is not JSON, which produces the 400 below.
        JsonNode json = request.body().asJson();
        if (json == null) {
            return badRequest("Expecting Json data");
        } else {
            // A missing field or one whose text is empty keeps the "_" placeholder, so {"buyerID":
            // ""} behaves like an omitted buyerID.
            if (json.get("buyerID") != null && !json.get("buyerID").asText().equals("")) {
                buyerId = json.get("buyerID").asText();
            }

            if (json.get("textToSearch") != null && !json.get("textToSearch").asText().equals("")) {
                textToSearch = json.get("textToSearch").asText();
            }

            // asInt does not fail on bad input. Text such as "abc" or a JSON null yields 0, so the
            // call goes ahead with nbMax 0 rather than being rejected.
            if (json.get("nbMax") != null) {
                nbMaxI = json.get("nbMax").asInt();
            }

            if (json.get("page") != null) {
                pageI = json.get("page").asInt();
            }

            // As in the GET variant, an unrecognised mode name is silently replaced by START_WITH.
            if (json.get("searchMode") != null && !json.get("searchMode").asText().equals("")) {
                try {
                    searchModeM =
                        Autocomplete.SearchMode.valueOf(json.get("searchMode").asText());
                } catch (IllegalArgumentException e) {
                    // Unknown search mode, keep START_WITH
                }
            }
            if (json.get("type") != null && !json.get("type").asText().equals("")) {
                pType = json.get("type").asText();
            }
            if (json.get("sortField") != null && !json.get("sortField").asText().equals("")) {
                pSortField = json.get("sortField").asText();
            }
            // An absent field means true. Otherwise Jackson's asBoolean(true) decides, so false or
            // "false" turns template entries off, and values it cannot convert fall back to true.
            includeTAE = json.get("includeTAE") == null || json.get("includeTAE").asBoolean(true);

            return getThirdPartResult(request, nbMaxI, pageI, buyerId, textToSearch, searchModeM, pType, pSortField, includeTAE);
        }
    }

    /**
     * The result is the JSON object {"count": n, "items": [...]}. Access is granted only when
     * buyerId is non-empty and the user may access it. A "_" buyerId passes the emptiness test and
     * is left to canAccessBuyer. Denied access and a missing buyer both return the same 500
     * message.
     */
    private Result getThirdPartResult(Http.Request request, int nbMaxI, int pageI, String buyerId, String textToSearch,
                                      Autocomplete.SearchMode searchModeM, String pType, String pSortField, boolean includeTAE) {
        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        OBUser user = request.attrs().get(OBAttrs.USER);
        if (buyerId != null && !buyerId.isEmpty() && user.canAccessBuyer(buyerId)) {
            // The count uses the same filters but not nbMax, page or sort field. It therefore
            // reports the total number of matches, while items holds only the requested page.
            long count = thirdPartServiceFactory.create(hostContext).countThirdParts(buyerId, textToSearch, searchModeM, pType);
            Iterable<ThirdPart> thirdParts = thirdPartServiceFactory.create(hostContext)
                                                                              .getThirdParts(buyerId, textToSearch, nbMaxI, searchModeM, pType, pageI, pSortField);
            ObjectNode resultJSON = Json.newObject();
            resultJSON.put("count", count);
            ArrayNode arrayNode = resultJSON.putArray("items");
            thirdParts.forEach(thirdPart -> {
                // When entries are excluded, each returned object has its template account entry
                // set to null before serialisation, so the field is emitted as null.
                if (!includeTAE) {
                    thirdPart.getPersonalAccount();
                    thirdPart.setTemplateAccountEntry(null);
                }
                arrayNode.add(Json.toJson(thirdPart));
            });
            return Action.ok(resultJSON);
        }
        return Action.internalServerError("Can't find buyer : " + buyerId);
    }

    /**
     * A null objectID and an id with no match both return the same 400, so callers cannot tell the
     * two cases apart.
     */
    @With(TokenAuthenticationAction.class)
    public Result getThirdPart(Http.Request request, OBObjectID objectID) {
        if (objectID != null) {
            ThirdPart partByID = thirdPartServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT))
                                                                .getThirdPartById(objectID.getId());
            if (partByID != null) {
                return Action.ok(Json.toJson(partByID));
            }
        }
        return Action.badRequest("Can't find thirdpart");
    }

    @With(TokenAuthenticationAction.class)
    public Result addThirdPart(final Http.Request request) {
        // The body is mapped straight onto ThirdPart. A body with an id updates that part, and one
        // without an id is handled as a creation or a name-based merge in manageThirdPartEdition.
        ThirdPart wsObject = Json.fromJson(request.body().asJson(), ThirdPart.class);
        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        ThirdPart result = manageThirdPartEdition(wsObject, hostContext, request.attrs().get(OBAttrs.USER));
        // A null result covers both a missing name and any exception during save or logging, and
        // both produce the same 500.
        if (result != null) {
            return Action.ok(Json.toJson(result));
        }
        return Action.internalServerError("Can't add thirdpart");
    }

    @With(TokenAuthenticationAction.class)
    public Result setTemplateAccountEntry(final Http.Request request) {
        JsonNode json = request.body().asJson();
        if (json == null) {
            return badRequest("Expecting Json data");
        }
        // toString of a present node is never empty (even "" or [] render with quotes or
        // brackets), so this check rejects only a missing field.
        if (json.get("templateAccountEntryList") == null || json.get("templateAccountEntryList").toString().isEmpty()) {
            return badRequest("Missing parameter [templateAccountEntryList]");
        }
        if (json.get("thirdPartID") == null || json.get("thirdPartID").toString().isEmpty()) {
            return badRequest("Missing parameter [thirdPartID]");
        } else {
            // A JSON null list deserialises to null and is passed on as null rather than as an
            // empty list. Otherwise the array is wrapped as a fixed-size list view.
            TemplateAccountEntry[] templateAccountEntries = Json.fromJson(json.get("templateAccountEntryList"), TemplateAccountEntry[].class);
            String thirdPartID = json.get("thirdPartID").asText();
            ThirdPart thirdpart =
                thirdPartServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).changeTemplateAccountEntry(thirdPartID, templateAccountEntries != null ? Arrays.asList(
                    templateAccountEntries) : null);
            if (thirdpart != null) {
                return ok(Json.toJson(thirdpart));
            } else {
                return internalServerError("can't change template account entry");
            }
        }
    }

    /**
     * Each element is processed on its own in array order. Per-item failures (a null from
     * manageThirdPartEdition) are ignored, so the response is 200 with no body even if some or all
     * items were skipped.
     */
    @With(TokenAuthenticationAction.class)
    public Result addThirdParts(final Http.Request request) {
        ThirdPart[] wsObject = Json.fromJson(request.body().asJson(), ThirdPart[].class);
        OBUser user = request.attrs().get(OBAttrs.USER);
        // The null checks run only after deserialisation, so a JSON null body is caught here but
        // an invalid element still fails inside Json.fromJson.
        if (wsObject == null) {
            return badRequest("thirdpart list is null");
        }
        if (user == null) {
            return badRequest("Invalid User");
        }
        for (ThirdPart thirdPart : wsObject) {
            manageThirdPartEdition(thirdPart, request.attrs().get(OBAttrs.OB_CONTEXT), user);
        }
        return Action.ok();
    }

    /**
     * Returns the saved third part, or null when the name is missing or anything throws. Items
     * with a null or empty name are skipped without any save or log.
     */
    private ThirdPart manageThirdPartEdition(ThirdPart thirdPart, final HostContext pHostContext, final OBUser user) {
        try {
            if (thirdPart.getName() == null || thirdPart.getName().isEmpty()) {
                return null;
            }
            IThirdPartService thirdPartService = thirdPartServiceFactory.create(pHostContext);
            // A third part counts as new only when it carries no id.
            boolean isNewThirdPart = thirdPart.getId() == null;
            if (isNewThirdPart) {
                // Check that another 3P does not exist with same name
                ThirdPart oldThirdPart = thirdPartService.getThirdPartsFiltered(thirdPart.getBuyerID(), thirdPart.getName(), thirdPart.getPartType());
                if (oldThirdPart != null) {
                    // Replace changed parameters
                    isNewThirdPart = false;
                    oldThirdPart.updateValues(thirdPart.getValues());
                    oldThirdPart.setPersonalAccount(thirdPart.getPersonalAccount());
                    thirdPart = oldThirdPart;
                }
            }
            // The variable is replaced by the service's return value, so the log entries and the
            // caller use the saved object's id, which new parts need.
            thirdPart = thirdPartService.addThirdPart(thirdPart);
            ILogService logService = logServiceFactory.create(pHostContext);
            final IMessagesI18n messagesI18n = messagesI18nFactory.create(pHostContext);
            if (isNewThirdPart) {
                // Log
                logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.thirdPart.add") + " " + thirdPart.getName(),
                                              Log.ACTION.ADD, Log.TOPIC.THIRDPART, thirdPart.getIdString(), user.getLogin()));
            } else {
                // Log
                logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.thirdPart.update") + " " + thirdPart.getName(),
                                              Log.ACTION.UPDATE, Log.TOPIC.THIRDPART, thirdPart.getIdString(), user.getLogin()));
            }
            return thirdPart;
        } catch (Exception e) {
            logger.error(pHostContext, "addThirdPart: Can't load DAO", e);
            return null;
        }
    }

    /* BUYERS */

    @With(TokenAuthenticationAction.class)
    public Result editBuyerList(final Http.Request request) throws OBSimilarObjectException {
        // The buyer is taken from the "buyer" field. The same toString check means only an absent
        // field is rejected.
        JsonNode json = request.body().asJson();
        if(json == null) {
            return badRequest("Expecting Json data");
        } else {
            if(json.get("buyer") == null || json.get("buyer").toString().isEmpty()) {
            return badRequest("Missing parameter [buyer]");
            } else {
                Buyer buyer = Json.fromJson(json.get("buyer"), Buyer.class);
                OBUser user = request.attrs().get(OBAttrs.USER);
                // The service result is returned as the 200 body. An OBSimilarObjectException from
                // addEditBuyer is not caught and leaves the action.
                return Action.ok(buyerServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).addEditBuyer(buyer, user, request.attrs().get(OBAttrs.SESSION_ID)));
            }
        }
    }

    @With(TokenAuthenticationAction.class)
    public Result deleteThirdPart(final Http.Request request, String pThirdPartID, boolean deletePermanently) {
        OBUser user = request.attrs().get(OBAttrs.USER);
        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);

        ILogService logService = logServiceFactory.create(hostContext);
        final IMessagesI18n messagesI18n = messagesI18nFactory.create(hostContext);

        try {
            // The service reports success as a boolean. Only on true are the audit log and info
            // line written. Permanent and non-permanent deletions use different message keys but
            // the same DELETE action.
            if (thirdPartServiceFactory.create(hostContext)
                                       .removeThirdPart(hostContext, pThirdPartID, deletePermanently)) {
                if (deletePermanently) {
                    logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.thirdPart.delete.finally"),
                                                  Log.ACTION.DELETE, Log.TOPIC.THIRDPART, pThirdPartID, user.getLogin()));
                } else {
                    logService.sendAddLog(new Log(messagesI18n.getMessage("log.message.thirdPart.delete"),
                                                  Log.ACTION.DELETE, Log.TOPIC.THIRDPART, pThirdPartID, user.getLogin()));
                }
                logger.info(hostContext, "third Part " + pThirdPartID + " deleted");
                return Action.ok("OK");
            }
        } catch (UnknownHostException e) {
            logger.error(hostContext, "Can not delete thirdPart " + pThirdPartID, e);
            // Failure is signalled by a 200 response with body "KO", both here and when the
            // service returns false, so callers must read the body rather than the status.
            return Action.ok("KO");
        }
        return Action.ok("KO");
    }

    @With(TokenAuthenticationAction.class)
    public Result resetCustomizedIndexZone(Http.Request request, String id, String templateID) {
        OBUser user = request.attrs().get(OBAttrs.USER);
        boolean result = false;
        // Only the third-part id is checked; templateID is passed through even when null. An empty
        // id or a false result from the service gives the 500 below.
        if (id != null && !id.isEmpty()) {
            result = thirdPartServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).resetCustomizedIndexZone(templateID, user, id);
        }

        if (result) {
            return Action.ok("OK");
        }

        return internalServerError("can't reset thirdPart indexes " + id);
    }

    @With(TokenAuthenticationAction.class)
    public Result resetOneCustomizedIndexZone(Http.Request request, String id, String pIndexID, String templateID) {
        OBUser user = request.attrs().get(OBAttrs.USER);
        boolean result = false;
        // Both the third-part id and the index id must be non-empty before the service is called;
        // templateID is again passed unchecked.
        if (id != null && !id.isEmpty() && pIndexID != null && !pIndexID.isEmpty()) {
            result = thirdPartServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).resetOneCustomizedIndexZone(templateID,
                                                                                                                                           user, id, pIndexID);
        }

        if (result) {
            return Action.ok("OK");
        }
        return internalServerError("can't reset thirdPart index " + pIndexID + " of " + id);
    }

    //Multi templates
    @With(TokenAuthenticationAction.class)
    public Result checkifShared(final Http.Request request, String idTemplate) {
        // The shared flag is returned as the plain text "true" or "false", not as JSON.
        if (idTemplate == null || idTemplate.isEmpty()) {
            return badRequest("idTemplate is null");
        } else {
            return ok(Boolean.toString(associatedTemplateServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT))
                                                                               .isShared(idTemplate)));
        }
    }

    @With(TokenAuthenticationAction.class)
    public Result getSharedTemplate(final Http.Request request) {
        JsonNode json = request.body().asJson();
        if (json == null) {
            return badRequest("Expecting Json data");
        } else {
            // The nested checks report only the first missing field, in the order thirdPartName,
            // limit, idParentTemplate. As elsewhere, toString rejects only absent fields.
            if (json.get("thirdPartName") == null || json.get("thirdPartName").toString().isEmpty()) {
                return badRequest("Missing parameter [thirdPartName]");
            } else {
                if (json.get("limit") == null || json.get("limit").toString().isEmpty()) {
                    return badRequest("Missing parameter [limit]");
                } else {
                    if (json.get("idParentTemplate") == null || json.get("idParentTemplate").toString().isEmpty()) {
                        return badRequest("Missing parameter [idParentTemplate]");
                    } else {
                        // templateID is optional and stays null when omitted. A JSON null value
                        // gives the text "null" through asText.
                        String templateID = null;
                        if (json.get("templateID") != null) {
                            templateID = json.get("templateID").asText();
                        }
                        String thirdpartname = json.get("thirdPartName").asText();
                        String idParentTemplate = json.get("idParentTemplate").asText();
                        // A non-numeric limit becomes 0 through asInt instead of being rejected.
                        int limit = json.get("limit").asInt();
                        OBUser user = request.attrs().get(OBAttrs.USER);
                        return ok(Json.toJson(associatedTemplateServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT))
                                                                                      .getSuggestedTemplate(thirdpartname, templateID,
                                                                                                            idParentTemplate, user, limit)));
                    }
                }
            }
        }
    }

    @With(TokenAuthenticationAction.class)
    public Result shareTemplates(final Http.Request request) {
        JsonNode json = request.body().asJson();
        if (json == null) {
            return badRequest("Expecting Json data");
        } else {
            if (json.get("mainTemplateId") == null || json.get("mainTemplateId").toString().isEmpty()) {
                return badRequest("Missing parameter [mainTemplateId]");
            } else {
                if (json.get("templateToMerge") == null ||
                    json.get("templateToMerge").toString().isEmpty()) {
                    return badRequest("Missing parameter [templateToMerge]");
                } else {
                    String templateToMerge = json.get("templateToMerge").asText();
                    String mainTemplateId = json.get("mainTemplateId").asText();
                    // Sharing a template with itself is a no-op: the main id is returned without
                    // calling the service.
                    if (templateToMerge.equals(mainTemplateId)) {
                        return ok(mainTemplateId);
                    } else {
                        String resultID =
                            associatedTemplateServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT))
                                                                 .shareTemplate(mainTemplateId,
                                                                                                                                                                    templateToMerge);
                        // The service signals failure with a null or empty id, which is turned
                        // into a 500. Any other value is returned as the new shared id.
                        if (resultID != null && !resultID.isEmpty()) {
                            return ok(resultID);
                        } else {
                            return internalServerError("error while sharing templates");
                        }
                    }
                }
            }
        }
    }

    @With(TokenAuthenticationAction.class)
    public Result unshareTemplates(final Http.Request request) {
        JsonNode json = request.body().asJson();
        if (json == null) {
            return badRequest("Expecting Json data");
        } else {
            if (json.get("thirdPartID") == null || json.get("thirdPartID").toString().isEmpty()) {
                return badRequest("Missing parameter [thirdPartID]");
            } else {
                if (json.get("sharedTemplateID") == null || json.get("sharedTemplateID").toString().isEmpty()) {
                    return badRequest("Missing parameter [sharedTemplateID]");
                } else {
                    String thirdPartID = json.get("thirdPartID").asText();
                    String sharedTemplateID = json.get("sharedTemplateID").asText();
                    // The service's return value is passed directly to ok without a success check,
                    // so every failure reporting is left to unshareTemplate.
                    return ok(associatedTemplateServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT))
                                                                  .unshareTemplate(thirdPartID, sharedTemplateID));
                }
            }
        }
    }

}
