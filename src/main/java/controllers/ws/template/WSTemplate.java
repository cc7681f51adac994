/*
 * Serves the HTTP endpoints for index templates, their keywords and template sharing between
 * buyers. Every action is wrapped by TokenAuthenticationAction. Each action takes the HostContext
 * stored under OBAttrs.OB_CONTEXT, builds a service for this request from one of the injected
 * factories, and delegates to it. When the buyer ID equals Template.GENERIC, create, edit and
 * delete also change the stored template through ITemplateLoader before the associated-template
 * service is called. Bad input gives 400; a missing buyer or third party gives 500. Several
 * actions wrap service failures in OBWSException.
 */
package controllers.ws.template;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.drarotro.common.request.OBAttrs;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.business.document.builder.updatemessage.IndexUpdateMessageBundle;
import com.drarotro.easycapture.core.dao.bean.DaoDatabaseException;
import com.drarotro.easycapture.core.model.exceptions.OBAlreadyProcessingException;
import com.drarotro.easycapture.core.model.exceptions.OBIndexException;
import com.drarotro.easycapture.core.model.exceptions.OBWSException;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.part.keyword.interfaces.ITemplateKeyword;
import com.drarotro.easycapture.core.services.corporate.IBuyerService;
import com.drarotro.easycapture.core.services.corporate.IBuyerServiceFactory;
import com.drarotro.easycapture.core.services.keyword.ITemplateKeywordService;
import com.drarotro.easycapture.core.services.keyword.ITemplateKeywordServiceFactory;
import com.drarotro.easycapture.core.services.template.IAssociatedTemplateService;
import com.drarotro.easycapture.core.services.template.IAssociatedTemplateServiceFactory;
import com.drarotro.easycapture.core.services.template.ITypeIndexModelService;
import com.drarotro.easycapture.core.services.template.ITypeIndexModelServiceFactory;
import com.drarotro.easycapture.core.template.ITemplateLoader;
import com.drarotro.easycapture.core.template.ITemplateLoaderFactory;
import com.drarotro.easycapture.core.template.Template;

import controllers.authentication.TokenAuthenticationAction;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.inject.Singleton;

import play.libs.Json;
import play.mvc.Action;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.With;

/**
 * One instance serves all requests. Its only fields are the five factories set in the constructor,
 * and services are created fresh in each action.
 */
@Singleton
public class WSTemplate extends Controller {
    private final ITemplateLoaderFactory templateLoaderFactory;
    private final IBuyerServiceFactory buyerServiceFactory;
    private final IAssociatedTemplateServiceFactory associatedTemplateServiceFactory;
    private final ITemplateKeywordServiceFactory templateKeywordServiceFactory;
    private final ITypeIndexModelServiceFactory typeIndexModelServiceFactory;

    /**
     * Guice supplies the five factories; the parameter order differs from the order of the fields.
     */
    @Inject
    public WSTemplate(
            IBuyerServiceFactory pBuyerServiceFactory,
            ITemplateLoaderFactory pTemplateLoaderFactory,
            IAssociatedTemplateServiceFactory pIAssociatedTemplateServiceFactory,
            ITemplateKeywordServiceFactory pTemplateKeywordServiceFactory,
            ITypeIndexModelServiceFactory pTypeIndexModelServiceFactory) {

        this.buyerServiceFactory = pBuyerServiceFactory;
        this.templateLoaderFactory = pTemplateLoaderFactory;
        this.associatedTemplateServiceFactory = pIAssociatedTemplateServiceFactory;
        this.templateKeywordServiceFactory = pTemplateKeywordServiceFactory;
        this.typeIndexModelServiceFactory = pTypeIndexModelServiceFactory;
    }

    /**
     *
     * @return templates
     */
    @With(TokenAuthenticationAction.class)
    public Result getBuyerTemplates(Http.Request request, String buyerID, boolean withIndexInfos) {

        if (buyerID == null || buyerID.isEmpty()) {
            return Action.badRequest("Missing parameter : [buyerID]");
        }
        IBuyerService buyerService = buyerServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));

        Buyer buyer = buyerService.getBuyerByID(buyerID);

        if (buyer == null) {
            return Action.internalServerError("Buyer not found " + buyerID);
        }

        return Action.ok(Json.toJson(buyerService.getTemplates(buyer, withIndexInfos)));

    }

    @With(TokenAuthenticationAction.class)
    public Result getBuyerTemplate(Http.Request request, String buyerID, String parentID) {

        if (buyerID == null || buyerID.isEmpty()) {
            return Action.badRequest("Missing parameter : [buyerID]");
        }
        IBuyerService buyerService = buyerServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));

        Buyer buyer = buyerService.getBuyerByID(buyerID);

        if (buyer == null) {
            return Action.internalServerError("Buyer not found " + buyerID);
        }

        return Action.ok(Json.toJson(buyerService.getTemplate(buyer, parentID)));

    }

    /**
     * Delete an associated template of a buyer
     */
    @With(TokenAuthenticationAction.class)
    public Result deleteIndexTemplate(Http.Request request, String buyerID, String associatedTemplateID) throws OBAlreadyProcessingException {

        if (buyerID == null || associatedTemplateID == null) {
            return badRequest("Null parameters");
        }

        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);

        ITemplateKeywordService serviceKeyword = templateKeywordServiceFactory.create(hostContext);
        // Keywords are removed before the template itself, keyed by both the buyer and the
        // template ID.
        serviceKeyword.deleteKeywordsFromParentID(buyerID, associatedTemplateID);

        // generic template
        if (buyerID.equals(Template.GENERIC)) {
            // Only the generic pseudo-buyer's template is also deleted through the loader; other
            // buyers rely only on the sendDelete call below.
            ITemplateLoader loader = templateLoaderFactory.create(hostContext);
            loader.deleteIndexTemplate(associatedTemplateID);
        }

        IAssociatedTemplateService service = associatedTemplateServiceFactory.create(hostContext);

        // The single ID is wrapped in a one-element immutable list. The current user and session
        // ID are taken from the request attributes.
        service.sendDelete(
                buyerID,
                Collections.singletonList(associatedTemplateID),
                false,
                request.attrs().get(OBAttrs.USER), request.attrs().get(OBAttrs.SESSION_ID)
        );

        // The response body is the deleted template's ID as plain text.
        return ok(associatedTemplateID);
    }


    @With(TokenAuthenticationAction.class)
    public Result createIndexTemplate(Http.Request request) throws OBAlreadyProcessingException {

        JsonNode json = request.body().asJson();

        if (json == null) {
            return badRequest("Expecting Json data");
        } else if (json.get("template") == null || json.get("template").toString().isEmpty()) {
            return badRequest("Missing parameter [template]");
        } else if (json.get("buyerID") == null || json.get("buyerID").asText().isEmpty()) {
            return badRequest("Missing parameter [buyerID]");
        } else if (json.get("keepIndexConfiguration") == null || json.get("keepIndexConfiguration").asText().isEmpty()) {
            return badRequest("Missing parameter [keepIndexConfiguration]");
        }

        Template template = Json.fromJson(json.get("template"), Template.class);
        boolean keepIndexConfiguration = Json.fromJson(json.get("keepIndexConfiguration"), boolean.class);
        String buyerID = json.get("buyerID").asText();

        if (template == null || buyerID == null){
            return badRequest("Null parameters");
        }

        ITemplateLoader loader = templateLoaderFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));

        // The generic pseudo-buyer's template is created directly through the loader, and then
        // also sent like any other buyer's template below.
        if (buyerID.equals(Template.GENERIC)) {
            loader.createIndexTemplate(template);
        }
        else if (template.getId() == null && !keepIndexConfiguration){
            // load generic template for this docType
            Template genericTemplate = loader.loadDefaultIndexesGenericTemplateByType(template.getDocumentType());
            if (genericTemplate != null) {
                template.setExtractors(genericTemplate.getExtractors());
            }
        }

        IAssociatedTemplateService serviceAssociated = associatedTemplateServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
        // The create request is sent for every buyer, including GENERIC.
        serviceAssociated.sendCreateTemplate(buyerID, template, request.attrs().get(OBAttrs.USER), request.attrs().get(OBAttrs.SESSION_ID));

        // The echoed template includes any extractors copied from the generic template.
        return Action.ok(Json.toJson(template));

    }

    @With(TokenAuthenticationAction.class)
    public Result editIndexTemplate(Http.Request request) throws OBAlreadyProcessingException {

        JsonNode json = request.body().asJson();

        if (json == null) {
            return badRequest("Expecting Json data");
        } else if (json.get("template") == null || json.get("template").toString().isEmpty()) {
            return badRequest("Missing parameter [template]");
        } else if (json.get("buyerID") == null || json.get("buyerID").asText().isEmpty()) {
            return badRequest("Missing parameter [buyerID]");
        }

        Template template = Json.fromJson(json.get("template"), Template.class);
        String buyerID = json.get("buyerID").asText();

        if (template == null || template.getId() == null || buyerID == null) {
            return badRequest("Null parameters");
        }

        ITemplateLoader loader = templateLoaderFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));

        if (buyerID.equals(Template.GENERIC)) {
            // Only the generic template is edited directly through the loader; all edits are then
            // sent through the associated-template service.
            loader.editIndexTemplate(template);
        }

        IAssociatedTemplateService serviceAssociated = associatedTemplateServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
        serviceAssociated.sendEditTemplate(buyerID, template, request.attrs().get(OBAttrs.USER), request.attrs().get(OBAttrs.SESSION_ID));

        return Action.ok();

    }

    @With(TokenAuthenticationAction.class)
    public Result getGenericTemplateFromDocType(Http.Request request, String docType) throws OBWSException {

        if (docType != null && !docType.isEmpty()) {
            try {
                ITemplateLoader loader = templateLoaderFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
                Template template = loader.loadDefaultIndexesGenericTemplateByType(docType);

                if (template != null) {
                    return Action.ok(Json.toJson(template));
                }
            }
            catch(Exception e) {
		      throw new OBWSException("Impossible to get genericTemplate for type: " + docType,e);
            }
        }

        return internalServerError("Impossible to get genericTemplate for type: " + docType);
    }

    @With(TokenAuthenticationAction.class)
    public Result getGenericTemplates(Http.Request request) {
        // Returns whatever list the loader holds of generic templates, serialized as JSON, with no
        // filtering.
        ITemplateLoader loader = templateLoaderFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
        return Action.ok(Json.toJson(loader.getGenericTemplates()));
    }


    /**
     * Load corresponding template from a thirdPartID
     *
     * @param pThirdPartID id of thirdPart
     */
    @With(TokenAuthenticationAction.class)
    public Result getTemplateByThirdPart(Http.Request request, String pThirdPartID, String pTemplateParentID) {
        if (pThirdPartID != null && !(pThirdPartID.isEmpty())) {
            IAssociatedTemplateService service = associatedTemplateServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
            Template template = service.loadIndexesByThirdPart(pThirdPartID, pTemplateParentID);

            if (template != null) {
                return Action.ok(Json.toJson(template));
            } else {
                return Action.internalServerError("ThirdPart id doesn't exist : " + pThirdPartID);
            }
        } else {
            return Action.internalServerError("ThirdPart id invalid : " + pThirdPartID);
        }
    }

    /**
     * Reset template of a buyer or of a thirdPart, depending on updateType
     */
    @With(TokenAuthenticationAction.class)
    public Result resetTemplate(Http.Request request) throws IOException, OBWSException {

        JsonNode json = request.body().asJson();
        if (json == null) {
            return badRequest("Expecting Json data");
        } else if (json.get("updateType") == null || json.get("updateType").toString().isEmpty()) {
            return badRequest("Missing parameter [updateType]");
        } else if (json.get("updateID") == null || json.get("updateID").toString().isEmpty()) {
            return badRequest("Missing parameter [updateID]");
        } else if(json.get("parentID") == null || json.get("parentID").toString().isEmpty()) {
            return badRequest("Missing parameter [parentID]");
        }

        String pUpdateType = json.get("updateType").asText();
        String updateID = json.get("updateID").asText();
        String parentID  = json.get("parentID").asText();

        try {
                ITemplateLoader loader = templateLoaderFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
                // The match ignores case: "buyer" becomes "BUYER" and resets a buyer template, and
                // "thirdPart" becomes "THIRDPART" and resets a third-party one. Any other value
                // returns 400 without resetting anything.
                switch (pUpdateType.toUpperCase()) {
                    case "BUYER":
                        loader.resetBuyerTemplate(updateID, parentID);
                        break;
                    case "THIRDPART":
                        loader.resetThirdPartTemplate(updateID, parentID);
                        break;
                    default:
                        return badRequest("updateType bad value");
                    }
            } catch (DaoDatabaseException e) {
                    throw new OBWSException("Insertion BDD error", e);
            } catch (IllegalArgumentException e) {
                    throw new OBWSException("Field unknown", e);
            } catch (OBIndexException e) {
                    throw new OBWSException("Reset problem", e);
            }

        return Action.ok("OK");
    }

    @With(TokenAuthenticationAction.class)
    public Result editTemplateKeywords(Http.Request request) {

        JsonNode json = request.body().asJson();
        if (json == null) {
            return badRequest("Expecting Json data");
        } else if (json.get("buyerID") == null || json.get("buyerID").toString().isEmpty()) {
            return badRequest("Missing parameter [buyerID]");
        } else if (json.get("templateID") == null || json.get("templateID").toString().isEmpty()) {
            return badRequest("Missing parameter [templateID]");
        } else if(json.get("keywords") == null || json.get("keywords").toString().isEmpty()) {
            return badRequest("Missing parameter [keywords]");
        }

        String buyerID = json.get("buyerID").asText();
        String templateID = json.get("templateID").asText();
        // The "keywords" field must be a JSON array, because it is bound to ITemplateKeyword[].
        ITemplateKeyword[] templateKeywords = Json.fromJson(json.get("keywords"), ITemplateKeyword[].class);

        if (buyerID == null || templateID == null || templateKeywords == null) {
            return badRequest("Can't get parameters");
        }

        // Arrays.asList returns a fixed-size view of the array, so the service can change elements
        // but cannot add or remove them.
        List<ITemplateKeyword> keywords = Arrays.asList(templateKeywords);

        ITemplateKeywordService service = templateKeywordServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
        service.updateBuyerKeyword(buyerID, templateID, keywords);

        return Action.ok();
    }

    @With(TokenAuthenticationAction.class)
    public Result getTemplateKeywords(Http.Request request, String buyerID, String templateID) {

        if (buyerID == null || templateID == null) {
            return badRequest("Can't get parameters");
        }

        ITemplateKeywordService service = templateKeywordServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
        return Action.ok(Json.toJson(service.getKeywordsByTemplateID(buyerID,templateID)));

    }

    @With(TokenAuthenticationAction.class)
    public Result getTypeIndexModels(Http.Request request) {

        ITypeIndexModelService service = typeIndexModelServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
        return Action.ok(Json.toJson(service.getTypeIndexModels()));

    }

    @With(TokenAuthenticationAction.class)
    public Result shareBuyerTemplate(Http.Request request) {

        JsonNode json = request.body().asJson();
        if (json == null) {
            return badRequest("Expecting Json data");
        } else if (json.get("templateParentID") == null || json.get("templateParentID").toString().isEmpty()) {
            return badRequest("Missing parameter [templateParentID]");
        } else if (json.get("buyerSource") == null || json.get("buyerSource").toString().isEmpty()) {
            return badRequest("Missing parameter [buyerSource]");
        } else if(json.get("buyerDestination") == null || json.get("buyerDestination").toString().isEmpty()) {
            return badRequest("Missing parameter [buyerDestination]");
        }

        String templateParentID = json.get("templateParentID").asText();
        String buyerSource = json.get("buyerSource").asText();
        String buyerDestination = json.get("buyerDestination").asText();

        IAssociatedTemplateService service = associatedTemplateServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
        service.shareBuyerTemplates(buyerSource, buyerDestination, templateParentID);

        return ok();

    }

    @With(TokenAuthenticationAction.class)
    public Result unShareBuyerTemplate(Http.Request request) {

        JsonNode json = request.body().asJson();
        if (json == null) {
            return badRequest("Expecting Json data");
        } else if (json.get("templateParentID") == null || json.get("templateParentID").toString().isEmpty()) {
            return badRequest("Missing parameter [templateParentID]");
        } else if(json.get("buyer") == null || json.get("buyer").toString().isEmpty()) {
            return badRequest("Missing parameter [buyer]");
        }

        String templateParentID = json.get("templateParentID").asText();
        String buyer = json.get("buyer").asText();

        IAssociatedTemplateService service = associatedTemplateServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
        service.unShareBuyerTemplates(buyer, templateParentID);

        return ok();

    }

    @With(TokenAuthenticationAction.class)
    public Result checkIfBuyerTemplateIsShared(Http.Request request, String pTemplateID) {

        return ok(Boolean.toString(buyerServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).checkIfBuyerTemplateIsShared(pTemplateID)));

    }

    @With(TokenAuthenticationAction.class)
    public Result updateMessages(Http.Request request, String pUpdateType, String pTemplateID, String pOwnerID, boolean isLast) throws OBWSException {
        IndexUpdateMessageBundle bundle =  Json.fromJson(request.body().asJson(), IndexUpdateMessageBundle.class);
        try {
            ITemplateLoader loader = templateLoaderFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
            loader.updateMessages(bundle,  request.attrs().get(OBAttrs.USER), request.attrs().get(OBAttrs.SESSION_ID), isLast, pUpdateType, pTemplateID, pOwnerID);
            return Action.ok("OK");
        } catch (Exception e) {
            throw new OBWSException("Insertion BDD error", e);
        }
    }

}
