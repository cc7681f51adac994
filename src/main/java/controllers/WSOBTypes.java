/*
 * Serves token-authenticated JSON endpoints that list, save, delete, export and import document
 * types, third-party types and ledger types. Each handler reads the HostContext stored under
 * OB_CONTEXT in the request attributes, and often the OBUser and session ID. It passes the context
 * to an injected factory's create and calls one method on the service that comes back. Request
 * bodies are bound with Play's Json helper, a missing JSON body gives 400, and results are written
 * back with Json.toJson. getOBTypes gathers all three type lists and the app's default document
 * type into one facade.
 */
package controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.drarotro.common.request.OBAttrs;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.facade.types.OBTypesFacade;
import com.drarotro.easycapture.core.model.accounting.LedgerType;
import com.drarotro.easycapture.core.model.exceptions.OBAlreadyProcessingException;
import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.general.AppInformation;
import com.drarotro.easycapture.core.model.output.dms.type.DMSTypeBind;
import com.drarotro.easycapture.core.model.part.ThirdPartType;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.accounting.ILedgerTypeServiceFactory;
import com.drarotro.easycapture.core.services.corporate.IThirdPartTypeServiceFactory;
import com.drarotro.easycapture.core.services.document.IDocumentTypeServiceFactory;
import com.drarotro.easycapture.core.services.document.importexport.IDocumentTypeImportExportServiceFactory;
import com.drarotro.easycapture.core.services.general.IAppInformationServiceFactory;
import com.drarotro.easycapture.core.template.DocumentType;
import com.drarotro.easycapture.core.template.DocumentTypeContainer;

import controllers.authentication.TokenAuthenticationAction;

import java.util.Arrays;
import java.util.List;

import models.request.OBObjectID;

import play.libs.Json;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.With;

@Singleton
public class WSOBTypes extends Controller {

    /**
     * The factories are set once by the constructor and are the only state. Every handler calls
     * create with the current request's host context, so no service object is kept between
     * requests.
     */
    private final IDocumentTypeServiceFactory documentTypeServiceFactory;
    private final IThirdPartTypeServiceFactory thirdPartTypeServiceFactory;
    private final ILedgerTypeServiceFactory ledgerTypeServiceFactory;
    private final IAppInformationServiceFactory appInformationServiceFactory;
    private final IDocumentTypeImportExportServiceFactory documentTypeImportExportServiceFactory;

    @Inject
    public WSOBTypes(IDocumentTypeServiceFactory pDocumentTypeServiceFactory, ILedgerTypeServiceFactory pLedgerTypeServiceFactory, IThirdPartTypeServiceFactory pThirdPartTypeServiceFactory, IAppInformationServiceFactory pIAppInformationServiceFactory, IDocumentTypeImportExportServiceFactory pDocumentTypeImportExportServiceFactory) {
        this.documentTypeServiceFactory = pDocumentTypeServiceFactory;
        this.ledgerTypeServiceFactory = pLedgerTypeServiceFactory;
        this.thirdPartTypeServiceFactory = pThirdPartTypeServiceFactory;
        this.appInformationServiceFactory = pIAppInformationServiceFactory;
        this.documentTypeImportExportServiceFactory = pDocumentTypeImportExportServiceFactory;
    }

    /*
     @****************************** THIRDPART TYPE *******************************************
     */

    /**
     * Delete third part type
     */
    @With(TokenAuthenticationAction.class)
    public Result deleteThirdPartType(Http.Request request, OBObjectID thirdPartID) throws OBAlreadyProcessingException {
        // The service gets the ID, the acting user and the session ID. The handler answers 200 as
        // soon as the call returns. An OBAlreadyProcessingException from the service leaves the
        // method instead of becoming a response.
        this.thirdPartTypeServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).sendDelete(thirdPartID.getId(), request.attrs().get(OBAttrs.USER), request.attrs().get(OBAttrs.SESSION_ID));
        return ok();
    }

    /**
     * Adds a new third part type if it doesn't exist already or modify the current one
     *
     * @return the json of the third part type if success
     */
    @With(TokenAuthenticationAction.class)
    public Result saveThirdPartType(Http.Request request) {
        OBUser user = request.attrs().get(OBAttrs.USER);
        JsonNode json = request.body().asJson();
        // asJson returns null when the body is not JSON, so a form or empty body gets 400 with a
        // message instead of reaching the binder.
        if (json == null) {
            return badRequest("Expecting Json data");
        } else {
            ThirdPartType thirdPartType = Json.fromJson(json, ThirdPartType.class);
            // Only a non-null bound object is saved. The response serializes the same instance
            // that was handed to save.
            if (thirdPartType != null) {
                this.thirdPartTypeServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).save(thirdPartType, user);
                return ok(Json.toJson(thirdPartType));
            } else {
                return badRequest();
            }
        }
    }

    /**
     * Get ledger type
     *
     * @return ledger types of gateway
     */
    @With(TokenAuthenticationAction.class)
    public Result getLedgerType(Http.Request request) {
        return ok(Json.toJson(this.ledgerTypeServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).getAll()));
    }

    /**
     * Get third part type
     *
     * @return third part type
     */
    @With(TokenAuthenticationAction.class)
    public Result getThirdPartType(Http.Request request) {

        // Starting with an empty array means the service always receives a non-null array, even
        // when the body or key is absent.
        String[] documentsTypeIDs = new String[]{};
        JsonNode json = request.body().asJson();
        // All three parts must hold before binding. The body must be JSON, the key must be
        // present, and the node's JSON text must be non-empty. An empty array is written as "[]",
        // which is not empty, so it is still bound and yields a zero-length array.
        if (json != null && json.get("documentTypes") != null && !json.get("documentTypes").toString().isEmpty()) {
            documentsTypeIDs = Json.fromJson(json.get("documentTypes"), String[].class);
        }

        return ok(Json.toJson(this.thirdPartTypeServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).getThirdPartTypes(documentsTypeIDs)));
    }

    /*
     @****************************** DMSBUYER THIRD PART TYPE *******************************************
     */

    /**
     * Get third part type from buyer
     *
     * @return third part type
     */
    @With(TokenAuthenticationAction.class)
    public Result getThirdPartTypeFromBuyer(Http.Request request, OBObjectID pBuyerID) {
        // The buyer ID is passed in its getObjectId form, while the delete handlers pass getId.
        return ok(Json.toJson(this.thirdPartTypeServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).getThirdPartTypesByBuyer(pBuyerID.getObjectId())));
    }

    /*
     @****************************** LEDGER TYPE *******************************************
     */

    /**
     * Delete ledger type
     *
     * @param ledgerTypeID the ID of ledger type
     * @return status 200 ok
     */
    @With(TokenAuthenticationAction.class)
    public Result deleteLedgerType(Http.Request request, OBObjectID ledgerTypeID) {
        OBUser user = request.attrs().get(OBAttrs.USER);
        // The third-party and document type deletes go through sendDelete with a session ID. This
        // one calls delete with the user only.
        this.ledgerTypeServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).delete(ledgerTypeID.getId(), user);
        return ok();
    }

    /**
     * Adds a new ledger type if it doesn't exist already or modify the current one
     *
     * @return the json of the ledger type if success
     */
    @With(TokenAuthenticationAction.class)
    public Result saveLedgerType(Http.Request request) {
        OBUser user = request.attrs().get(OBAttrs.USER);
        JsonNode json = request.body().asJson();

        if (json == null) {
            return badRequest("Expecting Json data");
        } else {
            LedgerType ledgerType = Json.fromJson(json, LedgerType.class);

            // A non-null ledger type is saved with the acting user and then echoed back as JSON. A
            // null result from binding gives a bare 400.
            if (ledgerType != null) {
                this.ledgerTypeServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).save(ledgerType, user);
                return ok(Json.toJson(ledgerType));
            } else {
                return badRequest();
            }
        }
    }

    /*
     @****************************** DOCUMENT TYPE *******************************************
     */

    /**
     * Delete document type
     *
     * @param documentTypeID the document type id
     */
    @With(TokenAuthenticationAction.class)
    public Result deleteDocumentType(Http.Request request, OBObjectID documentTypeID) throws OBAlreadyProcessingException {

        OBUser user = request.attrs().get(OBAttrs.USER);
        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        this.documentTypeServiceFactory.create(hostContext).sendDelete(documentTypeID.getId(), user, request.attrs().get(OBAttrs.SESSION_ID));
        return ok();
    }

    /**
     * Adds a new document type if it doesn't exist already or modify the current one
     *
     * @return the json of the document type if success
     */
    @With(TokenAuthenticationAction.class)
    public Result saveDocumentType(Http.Request request) {
        OBUser user = request.attrs().get(OBAttrs.USER);
        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);

        JsonNode json = request.body().asJson();
        if (json == null) {
            return badRequest("Expecting Json data");
        } else {
            try {
                DocumentType documentType = Json.fromJson(json, DocumentType.class);
                if (documentType != null) {

                    // The request is rejected only when both the ID string and the name are null
                    // or empty. A type with an ID and a blank name passes, for example an update.
                    // So does a new type with a name and no ID.
                    if ((documentType.getIdString() == null || documentType.getIdString().isEmpty()) && (documentType.getName() == null || documentType.getName().isEmpty())) {
                        return badRequest("DOCUMENT TYPE NAME cannot be empty");
                    } else {
                        this.documentTypeServiceFactory.create(hostContext).save(documentType, user);
                        return ok(Json.toJson(documentType));
                    }
                } else {
                    return badRequest();
                }
            } catch (Exception e) {
                // Any exception from binding or saving, including a body that cannot map to
                // DocumentType, becomes a 500 whose body is the exception message.
                return internalServerError(e.getMessage());
            }
        }
    }

    /**
     * Get DraroTro types of the gateway identified by the hostname
     */
    @With(TokenAuthenticationAction.class)
    public Result getOBTypes(Http.Request request) {

        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);

        Iterable<DocumentType> docTypes = this.documentTypeServiceFactory.create(hostContext).getAll();
        Iterable<LedgerType> ledgerTypes = this.ledgerTypeServiceFactory.create(hostContext).getAll();
        Iterable<ThirdPartType> thirdPartTypes = this.thirdPartTypeServiceFactory.create(hostContext).getAll();
        AppInformation appInformation = this.appInformationServiceFactory.create(hostContext).getAppInformation();

        // Guava copies each Iterable into an ArrayList for the facade. When no app information is
        // stored, the default document type falls back to an empty string.
        OBTypesFacade obTypes = new OBTypesFacade(Lists.newArrayList(docTypes), Lists.newArrayList(thirdPartTypes), Lists.newArrayList(ledgerTypes), appInformation != null ? appInformation.getDefaultDocumentType() : "");
        return ok(Json.toJson(obTypes));
    }

    /**
     * Change default document type
     *
     * @param docType new default Document Type
     */
    @With(TokenAuthenticationAction.class)
    public Result changeDefaultDocType(Http.Request request, String docType) {
        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);

        // The new default is stored only when an ID is given and the document type service finds
        // it. Otherwise the answer is 500 with no body, not 400. On success the ID itself is
        // returned.
        if (docType != null && this.documentTypeServiceFactory.create(hostContext).getByID(docType) != null) {
            this.appInformationServiceFactory.create(hostContext).changeDefaultDocType(docType);
            return ok(docType);
        }
        return internalServerError();
    }

    /**
     * Export document type
     *
     * @param docTypeID ID of document type to export
     * @return The json of documentTypeContainer
     */
    @With(TokenAuthenticationAction.class)
    public Result exportDocumentType(Http.Request request, OBObjectID docTypeID) {

        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);

        DocumentTypeContainer documentTypeContainer = this.documentTypeImportExportServiceFactory.create(hostContext).exportDocumentType(docTypeID.getObjectId());

        // A null container from the export service is reported as 500 with no body.
        if (documentTypeContainer != null) {
            return ok(Json.toJson(documentTypeContainer));
        } else {
            return internalServerError();
        }
    }

    /**
     * Import document type
     *
     * @return "Success" once the document type is imported
     * @throws OBException if we cannot import document type
     */
    @With(TokenAuthenticationAction.class)
    public Result importDocumentType(Http.Request request) throws OBException {
        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        OBUser user = request.attrs().get(OBAttrs.USER);
        String pSessionID = request.attrs().get(OBAttrs.SESSION_ID);

        JsonNode json = request.body().asJson();

        if (json != null) {

            // Only documentTypeContainer is required. The buyers and dmsType keys are optional.
            if (!json.has("documentTypeContainer")) {
                return badRequest("Missing parameter [documentTypeContainer]");
            }
            DocumentTypeContainer documentTypeContainer = Json.fromJson(json.get("documentTypeContainer"), DocumentTypeContainer.class);

            // When absent, buyers default to an empty array and the DMS binding to null, so the
            // import service always receives a non-null buyer list.
            String[] buyerConcerned = json.has("buyers") ? Json.fromJson(json.get("buyers"), String[].class) : new String[]{};
            DMSTypeBind dmsTypeBind = json.has("dmsType") ? Json.fromJson(json.get("dmsType"), DMSTypeBind.class) : null;
            // Arrays.asList returns a fixed-size list backed by the array, so adding or removing
            // entries further down would throw.
            List<String> buyers = Arrays.asList(buyerConcerned);

            // An OBException raised during import is declared and propagates, so the "Success"
            // text is sent only when the import returns normally.
            this.documentTypeImportExportServiceFactory.create(hostContext).importDocumentType(documentTypeContainer, user, pSessionID, dmsTypeBind, buyers);
            return ok("Success");

            // Import rejected : no json
        } else {
            return badRequest("Expecting Json data");
        }
    }
}
