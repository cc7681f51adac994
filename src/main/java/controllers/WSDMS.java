/*
 * Exposes the document management system (DMS) integration as HTTP actions: connection checks, DMS
 * types with their metadata and variables, type bindings, the stored DMS configuration, folders,
 * users, comments, manual sends, absorption and workflow tasks. Every action reads a host context
 * from the request attributes and uses it to build per-request services and DAOs from the injected
 * factories. Only those factories and the actor reference are kept between requests. Most actions
 * first validate the JSON body or path parameter, then create the DMS service and answer 500 when
 * it is null, then delegate and serialize the result with Play's Json. Configuration changes and
 * absorption requests are announced to the actor system as fire-and-forget tell messages.
 */
package controllers;

import akka.actor.typed.ActorRef;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.drarotro.common.request.OBAttrs;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.actors.context.input.DMSConfigChangedCommand;
import com.drarotro.easycapture.core.actors.context.input.dms.DMSManualTriggerCommand;
import com.drarotro.easycapture.core.dao.bean.DMSConfigDAO;
import com.drarotro.easycapture.core.dao.bean.DMSConfigDAOFactory;
import com.drarotro.easycapture.core.dao.user.UserDAO;
import com.drarotro.easycapture.core.dao.user.UserDAOFactory;
import com.drarotro.easycapture.core.input.DMSFolderInputWay;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.output.dms.DMSComment;
import com.drarotro.easycapture.core.model.output.dms.DMSConfig;
import com.drarotro.easycapture.core.model.output.dms.DMSFolder;
import com.drarotro.easycapture.core.model.output.dms.DMSItem;
import com.drarotro.easycapture.core.model.output.dms.metadatas.DMSMetadataValue;
import com.drarotro.easycapture.core.model.output.dms.type.DMSMappingVariable;
import com.drarotro.easycapture.core.model.output.dms.type.DMSType;
import com.drarotro.easycapture.core.model.output.dms.type.DMSTypeBind;
import com.drarotro.easycapture.core.model.output.dms.workflow.DMSTaskValidation;
import com.drarotro.easycapture.core.model.users.DMSUser;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.dms.IDMSService;
import com.drarotro.easycapture.core.services.dms.IDMSServiceFactory;
import com.drarotro.easycapture.core.services.dms.OBDMSException;
import com.drarotro.easycapture.core.services.document.IDocumentBeanService;
import com.drarotro.easycapture.core.services.document.IDocumentBeanServiceFactory;
import com.drarotro.easycapture.core.services.document.IDocumentTypeService;
import com.drarotro.easycapture.core.services.document.IDocumentTypeServiceFactory;
import com.drarotro.easycapture.core.services.input.dms.IDMSAbsorptionService;
import com.drarotro.easycapture.core.services.input.dms.IDMSAbsorptionServiceFactory;
import com.drarotro.easycapture.core.template.DocumentType;
import com.drarotro.easycapture.core.template.ITemplateLoader;
import com.drarotro.easycapture.core.template.ITemplateLoaderFactory;
import com.drarotro.easycapture.core.template.Template;

import controllers.authentication.CheckAction;
import controllers.authentication.TokenAuthenticationAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.inject.Singleton;

import play.libs.Json;
import play.mvc.Action;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.With;

/**
 * WebService REST for DMS.
 */
 @Singleton
public class WSDMS extends Controller {

    /** DAO of DMS configuration. */
    private final DMSConfigDAOFactory dmsConfigDAOFactory;
    /** User DAO factory. */
    private final UserDAOFactory userDAOFactory;
    /** Factory for {@link IDMSService}. */
    private final IDMSServiceFactory dmsServiceFactory;
    /** Factory for {@link ITemplateLoader} objects. */
    private final ITemplateLoaderFactory templateLoaderFactory;
    /**
     * Factory for the document type service; only createOBTypeFromDMSTypes uses it, to create one
     * document type for each DMS type it receives.
     */
    private final IDocumentTypeServiceFactory documentTypeServiceFactory;
    /**
     * Factory for the document bean service; it is used to load a document for its comments and,
     * in the manual-send callback, to remove a document.
     */
    private final IDocumentBeanServiceFactory documentBeanServiceFactory;
    /** Factory for {@link IDMSAbsorptionService} objects. */
    private final IDMSAbsorptionServiceFactory idmsAbsorptionServiceFactory;
    /** Actor system for Easy Capture Context uses. */
    private final ActorRef<OBCommand> captureActorSystem;

    /**
     * Main Constructor.
     *
     * @param pDMSConfigDAOFactory DMS configuration DAO.
     * @param pUserDAOFactory User DAO factory.
     * @param pTemplateLoaderFactory Factory for {@link ITemplateLoader} objects.
     * @param dmsServiceFactory Factory for {@link IDMSService}.
     * @param documentTypeServiceFactory Factory for {@link IDocumentTypeService}.
     * @param pIDocumentBeanServiceFactory Factory for {@link IDocumentBeanService} objects.
     * @param idmsAbsorptionServiceFactory Factory for {@link IDMSAbsorptionService}.
     * @param pCaptureActorSystem The Easy Capture actor system.
     */
    @Inject
    public WSDMS(final DMSConfigDAOFactory pDMSConfigDAOFactory, final UserDAOFactory pUserDAOFactory,
                 final ITemplateLoaderFactory pTemplateLoaderFactory, final IDMSServiceFactory dmsServiceFactory,
                 final IDocumentTypeServiceFactory documentTypeServiceFactory,
                 final IDocumentBeanServiceFactory pIDocumentBeanServiceFactory,
                 final IDMSAbsorptionServiceFactory idmsAbsorptionServiceFactory,
                 final ActorRef<OBCommand> pCaptureActorSystem) {
        // The class is annotated as a singleton, so one instance serves every request; only these
        // injected, request-independent references are kept as fields.
        this.dmsConfigDAOFactory = pDMSConfigDAOFactory;
        this.userDAOFactory = pUserDAOFactory;
        this.dmsServiceFactory = dmsServiceFactory;
        this.templateLoaderFactory = pTemplateLoaderFactory;
        this.documentTypeServiceFactory = documentTypeServiceFactory;
        this.documentBeanServiceFactory = pIDocumentBeanServiceFactory;
        this.idmsAbsorptionServiceFactory = idmsAbsorptionServiceFactory;
        this.captureActorSystem = pCaptureActorSystem;
    }

    /** Check connection with DMS.
     * @param request The HTTP Request.
     * @return the result. */
    @With(CheckAction.class)
    public Result checkConnexion(final Http.Request request) {
        // A null service from the factory is reported as unavailable rather than as a failed
        // connection, so callers can tell an unconfigured service from an unreachable DMS.
        final HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        final IDMSService dmsService = this.dmsServiceFactory.create(hostContext);
        if (dmsService == null) {
            return internalServerError("Capture DMS Service unavailable");
        } else if (dmsService.checkConnexion()) {
            return ok("Connexion OK");
        } else {
            return internalServerError("Connexion Failed");
        }
    }

    /**
     * Get all DMS types.
     *
     * @param request The HTTP Request.
     * @return Result.
     */
    @With(CheckAction.class)
    public Result getDMSTypes(final Http.Request request) {
        final HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        // The stored configuration is checked first; without one, the DMS service is never
        // created, and the answer is the same "not configure yet" 500 given when the factory
        // returns null.
        final DMSConfigDAO dmsConfigDAO = this.dmsConfigDAOFactory.create(hostContext);
        final DMSConfig dmsConf = dmsConfigDAO.getOne();
        if (dmsConf != null) {
            final IDMSService dmsService = this.dmsServiceFactory.create(hostContext);
            if (dmsService == null) {
                return internalServerError("DMS not configure yet");
            }
            // The types are serialized exactly as the service returns them; an empty list still
            // answers 200 with an empty JSON array.
            final List<DMSType> dmsTypes = dmsService.getDMSTypes();
            return ok(Json.toJson(dmsTypes));
        } else {
            return internalServerError("DMS not configure yet");
        }
    }

    /** Get variables from dmsType id.
     * @param request http request
     * @param idType id of DMSType
     * @return variables on dms workflow
     */
     @With(TokenAuthenticationAction.class)
     public Result getTypeVariables(final Http.Request request, final String idType) {
        // Null and empty ids are both rejected before any service is created; the message echoes
        // the received value, so a null id appears as "null".
        if (idType == null || idType.isEmpty()) {
            return badRequest("Invalid parameter id: " + idType);
        }

        final HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        final IDMSService dmsService = this.dmsServiceFactory.create(hostContext);
        if (dmsService == null) {
            return internalServerError("Can't connect with DMS");
        } else {
            // A null list from the service maps to 500, while an empty list is still a successful
            // answer.
            final List<DMSMappingVariable> variables = dmsService.getTypeVariables(idType);
            if (variables != null) {
                return ok(Json.toJson(variables));
            } else {
                return internalServerError("Can't find variabless for id: " + idType);
            }
        }
    }

    /**
     * Get the DMS configuration.
     *
     * @param request The HTTP request.
     * @return Result.
     */
    @With(CheckAction.class)
    public Result getDMSConfig(final Http.Request request) {
        final HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        final IDMSService dmsService = this.dmsServiceFactory.create(hostContext);
        // The stored configuration is requested from the service twice, once for the null test and
        // once for serialization.
        if (dmsService == null || dmsService.getDBDMSConfig() == null) {
            return internalServerError("DMS not configure yet");
        } else {
            return ok(Json.toJson(dmsService.getDBDMSConfig()));
        }
    }

    /** Get metadatas from dmsType id.
     * @param request http request
     * @param idType id of DMSType
     * @return metadatas on dms workflow
     */
     @With(CheckAction.class)
     public Result getDMSMetadatas(final Http.Request request, final String idType) {
        // This is the same id check as in getTypeVariables: a null or empty idType gives 400
        // without contacting the DMS.
        if (idType == null || idType.isEmpty()) {
            return badRequest("Invalid parameter id: " + idType);
        }

        final HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        final IDMSService dmsService = this.dmsServiceFactory.create(hostContext);
        if (dmsService == null) {
            return internalServerError("Can't connect with DMS");
        } else {
            // The whole DMSType is sent back as the metadata answer; a null type from the service,
            // for example for an unknown id, maps to 500.
            final DMSType dmsType = dmsService.getDMSType(idType);
            if (dmsType != null) {
                return ok(Json.toJson(dmsType));
            } else {
                return internalServerError("Can't find metadatas for id: " + idType);
            }
        }
    }

    /** Save a type in dms.
     * @param request The HTTP request.
     * @return Result.
     */
    @With(CheckAction.class)
    public Result saveType(final Http.Request request) {
        // A missing or non-JSON body makes asJson return null, which gives 400.
        final JsonNode json = request.body().asJson();
        if ((json == null) || (json.toString().isEmpty())) {
            return badRequest("Expecting Json data");
        } else {
            // Only a null binding of the body to DMSTypeBind is treated as bad input at this
            // point.
            final DMSTypeBind dmsTypeBind = Json.fromJson(json, DMSTypeBind.class);
            if (dmsTypeBind == null) {
                return badRequest("Expecting Json data");
            } else {
                final HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
                final DMSConfigDAO dmsConfigDAO = this.dmsConfigDAOFactory.create(hostContext);
                // The stored configuration is loaded before the type is created in the DMS,
                // because the binding the DMS returns is appended to it below.
                final DMSConfig dmsConf = dmsConfigDAO.getOne();
                final IDMSService dmsService = this.dmsServiceFactory.create(hostContext);
                if (dmsService == null) {
                    return internalServerError("dmsService unavailable");
                }
                // The type is created in the DMS first. Only a non-null binding is added to the
                // configuration, which is then saved with the true flag, so a failed creation
                // leaves the stored configuration untouched.
                final DMSTypeBind newDMSTypeBind = dmsService.saveType(dmsTypeBind);
                if (newDMSTypeBind != null) {
                    dmsConf.addDmsType(newDMSTypeBind);
                    dmsService.saveDMSConfig(dmsConf, true);
                    return ok(Json.toJson(newDMSTypeBind));
                } else {
                    return internalServerError("Can't create type :" + dmsTypeBind.getNameType() + " in DMS");
                }
            }
        }
    }

    /** Build the new DMSType Bind from DMSType and DocType id.
     * @param request The HTTP request.
     * @return the new DMSType
     */
     @With(CheckAction.class)
     public Result buildNewDMSMapping(final Http.Request request) {
        // DMSType and DocTypeID must both be present with non-empty JSON text; the template key is
        // optional.
        final JsonNode json = request.body().asJson();
        if (json == null) {
            return badRequest("Expecting Json data");
        } else if ((json.get("DMSType") == null) || (json.get("DMSType").toString().isEmpty())) {
            return badRequest("Missing parameter [DMSType]");
        } else if ((json.get("DocTypeID") == null) || (json.get("DocTypeID").toString().isEmpty())) {
            return badRequest("Missing parameter [DocTypeID]");
        } else {
            final DMSType pDMSType = Json.fromJson(json.get("DMSType"), DMSType.class);
            // When the body carries a template object, the build call below uses it instead of
            // DocTypeID.
            final Template template = json.has("template") ? Json.fromJson(json.get("template"), Template.class) : null;
            final String docTypeID = json.get("DocTypeID").asText();
            // The request is rejected only when DMSType parsed to null and either DocTypeID or the
            // template is missing. For example, a null DMSType with no template gives 400, while a
            // non-null DMSType always passes this check.
            if (pDMSType == null && (docTypeID == null || template == null)) {
                return badRequest("Expecting Json data");
            } else {
                final HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
                final IDMSService dmsService = this.dmsServiceFactory.create(hostContext);
                if (dmsService == null) {
                    return internalServerError("Capture DMS Service unavailable");
                }
                // With a template, the binding is built from the DMS type and that template;
                // otherwise it is built from the DMS type and the document type id. The binding is
                // only returned here, and nothing is saved.
                final DMSTypeBind dmsTypeBind = template == null ? dmsService.buildDMSTypeBind(pDMSType, docTypeID)
                        : dmsService.buildDMSTypeBind(pDMSType, template);
                return ok(Json.toJson(dmsTypeBind));
            }
        }
    }

    /** Save DMS configuration.
     * @param request The HTTP request.
     * @return Result.
     */
    @With(CheckAction.class)
    public Result saveDMSConfig(final Http.Request request) {
        final JsonNode json = request.body().asJson();
        if ((json == null) || (json.toString().isEmpty())) {
            return badRequest("Expecting Json data");
        } else {
            // A null result from binding the body to DMSConfig gives 400.
            final DMSConfig dmsConfig = Json.fromJson(json, DMSConfig.class);
            final HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
            if (dmsConfig == null) {
                return badRequest("Invalid json body");
            } else {
                // The configuration is saved with the true flag before the change command is sent,
                // so the notification goes out only after the save call has returned.
                this.dmsServiceFactory.create(hostContext).saveDMSConfig(dmsConfig, true);
                // tell is fire-and-forget, so the "OK" answer does not wait for the actors to
                // process the change.
                captureActorSystem.tell(new DMSConfigChangedCommand(hostContext));
                return ok("OK");
            }
        }
    }

    /**
     * Sends the given document to the DMS.
     * @param request The HTTP request.
     * @return Result.
     */
    @With(TokenAuthenticationAction.class)
    public Result sendManually(final Http.Request request) {
        // The user taken from the request attributes is forwarded to sendManually together with
        // the metadata values.
        final OBUser user = request.attrs().get(OBAttrs.USER);
        final HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        final JsonNode json = request.body().asJson();
        if (json == null) {
            return badRequest("Expecting Json data");
        } else if ((json.get("idDMSType") == null) || (json.get("idDMSType").toString().isEmpty())) {
            return badRequest("Missing parameter [idDMSType]");
        } else if ((json.get("idDocument") == null) || (json.get("idDocument").toString().isEmpty())) {
            return badRequest("Missing parameter [idDocument]");
        } else if ((json.get("values") == null) || (json.get("values").toString().isEmpty())) {
            return badRequest("Missing parameter [values]");
        } else {
            final String idDMSType = json.get("idDMSType").asText();
            final String idDocument = json.get("idDocument").asText();
            // Arrays.asList wraps the bound array in a fixed-size list, so adding or removing
            // entries in pairValues would throw UnsupportedOperationException.
            final DMSMetadataValue[] pValues = Json.fromJson(json.get("values"), DMSMetadataValue[].class);
            final List<DMSMetadataValue> pairValues = Arrays.asList(pValues);
            final IDMSService dmsService = this.dmsServiceFactory.create(hostContext);
            if (dmsService == null) {
                return internalServerError("DMS Service unavailable");
            }
            // The callback removes the local document bean with the false flag, and sendManually
            // decides when it runs. The "OK" answer does not depend on any result from the send.
            dmsService.sendManually(idDMSType, idDocument, pairValues, user, () -> {
                final IDocumentBeanService documentBeanService = this.documentBeanServiceFactory.create(hostContext);
                documentBeanService.remove(idDocument, false);
            });
            return ok("OK");
        }
    }

    /** Get users of DMS. Only return users that are not known from Easy Capture.
     * @param request HTTP request.
     * @return result
     */
    @With(CheckAction.class)
    public Result getDMSUsers(final Http.Request request) {
        // As in getDMSTypes, a missing stored configuration gives 500 before the DMS is contacted.
        final HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        final DMSConfigDAO dmsConfigDAO = this.dmsConfigDAOFactory.create(hostContext);
        final DMSConfig dmsConf = dmsConfigDAO.getOne();
        if (dmsConf == null) {
            return internalServerError("DMS not configure yet");
        } else {
            final ArrayList<DMSUser> returnedUsers = new ArrayList<>();
            final ArrayList<DMSUser> knownUsers = new ArrayList<>();
            final IDMSService dmsService = this.dmsServiceFactory.create(hostContext);

            if (dmsService == null) {
                return internalServerError("DMS service unavailable");
            }

            final Iterable<DMSUser> dmsUsers = dmsService.getDMSUsers();

            // We now look for doubloon between DMS and Easy Capture. We're filling returnedUsers with unknown DMS users.
            final UserDAO userDAO = this.userDAOFactory.create(hostContext);
            // Known users are the local users that are themselves DMSUser instances; every other
            // kind of user is left out of the comparison.
            final Iterable<OBUser> users = userDAO.getAll();
            for (final OBUser user : users) {
                if (user instanceof DMSUser) {
                    knownUsers.add((DMSUser) user);
                }
            }

            // A DMS user is returned only when no known user has the same full name. For example,
            // with known user "A B" and DMS users "A B" and "C D", only "C D" is returned.
            // Matching is on names, not ids, so every DMS account sharing a known full name is
            // excluded.
            for (final DMSUser dmsUser : dmsUsers) {
                if (knownUsers.parallelStream().noneMatch(u -> u.getFullName().equals(dmsUser.getFullName()))) {
                    returnedUsers.add(dmsUser);
                }
            }

            // An empty result gives 500 rather than an empty list, whether every DMS user is
            // already known or the DMS returned none.
            if (!returnedUsers.isEmpty()) {
                return ok(Json.toJson(returnedUsers));
            } else {
                return internalServerError("No users found");
            }
        }
    }

    /**
     * Get children items (files, folders) of a folder.
     * @param request The HTTP Request.
     * @param pIDDMSItem Folder id
     * @return La reponse de webservice
     * @throws OBDMSException DMSService exception
     */
    @With(TokenAuthenticationAction.class)
    public Result getDMSItems(final Http.Request request, final String pIDDMSItem) throws OBDMSException {
        // A null or empty id is answered with 500, not 400.
        if (pIDDMSItem == null || pIDDMSItem.isEmpty()) {
            return internalServerError("IDMSItem can not be empty");
        } else {
            DMSFolder dmsFolder = null;
            // Any id other than "_" is wrapped in a DMSFolder built from that id alone; "_" passes
            // null to the service.
            if (!"_".equals(pIDDMSItem)) { // We set null id of folder if GUI doesn't know the parent id.
                dmsFolder = new DMSFolder(pIDDMSItem);
            }
            final IDMSService idmsService = this.dmsServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
            if (idmsService == null) {
                return internalServerError("DMS service unavailable");
            }
            // An OBDMSException raised while listing the folder is not caught here and propagates
            // out of the action.
            return ok(Json.toJson(idmsService.getContentOfDMSFolder(dmsFolder)));
        }
    }

    /**
     * Create or rename a folder. If the given folder already has a DMS id, it is renamed, else it is created
     * in DMSParentFolder.
     * @param request The HTTP Request.
     * @return La reponse de webservice
     */
    @With(TokenAuthenticationAction.class)
    public Result createDMSFolder(final Http.Request request) {
        final OBUser user = request.attrs().get(OBAttrs.USER);
        final HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        final JsonNode json = request.body().asJson();
        // The parent folder is optional in the body and stays null when absent or empty; only the
        // create path needs it.
        DMSFolder pDMSParentFolder = null;
        if (json == null) {
            return badRequest("Expecting Json data");
        } else if ((json.get("DMSFolder") == null) || (json.get("DMSFolder").toString().isEmpty())) {
            return badRequest("Missing parameter [DMSFolder]");
        } else {
            if ((json.get("DMSParentFolder") != null) && (!json.get("DMSParentFolder").toString().isEmpty())) {
                pDMSParentFolder = Json.fromJson(json.get("DMSParentFolder"), DMSFolder.class);
            }

            final DMSFolder pDMSFolder = Json.fromJson(json.get("DMSFolder"), DMSFolder.class);

            if (pDMSFolder == null) {
                return badRequest("Bad parameter [DMSFolder]");
            } else {
                final IDMSService dmsService = this.dmsServiceFactory.create(hostContext);
                if (dmsService == null) {
                    return internalServerError("DMS service unavailable");
                } else {
                    DMSItem newFolder;
                    // A non-empty DMS id on the folder selects a rename to the folder's name, and
                    // any parent is ignored. Without an id, the folder is created under the
                    // parent, and a missing parent gives 400.
                    if (pDMSFolder.getIDDMS() != null && !pDMSFolder.getIDDMS().isEmpty()) {
                        newFolder = dmsService.renameDMSItem(pDMSFolder, pDMSFolder.getName(), user);
                    } else if (pDMSParentFolder == null) {
                        return badRequest("Bad parameter [DMSParentFolder]");
                    } else {
                        newFolder = dmsService.createFolder(pDMSParentFolder, pDMSFolder.getName(), user);
                    }

                    // A null item from either rename or create maps to 500, with the same message
                    // in both cases.
                    return (newFolder != null) ? ok(Json.toJson(newFolder)) : internalServerError("Fail to create new DMSFolder");
                }
            }
        }
    }

    /**
     * Absorb documents from the DMS.
     *
     * @param request The request.
     * @param idBuyer Buyer's ID.
     * @return The number of documents to absorb.
     */
    @With(TokenAuthenticationAction.class)
    public Result absorbDocuments(final Http.Request request, final String idBuyer) {
        // The action goes on when idBuyer is null or non-empty, and answers 400 only for an empty
        // string; a null id is passed through to the absorption service.
        if (idBuyer == null || !idBuyer.isEmpty()) {
            final HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
            // The absorption service returns, for each folder input way, the number of documents
            // waiting to be absorbed.
            final Map<DMSFolderInputWay, Integer> docsToAbsorb =
                    this.idmsAbsorptionServiceFactory.create(hostContext).getNBDocumentsToAbsorb(idBuyer);
            // Only input ways with a positive count get a DMSManualTriggerCommand, one message
            // each. The body is the sum of all counts: for counts {A:3, B:0, C:2}, triggers go to
            // A and C and the body is "5", while an empty map gives "0".
            docsToAbsorb.entrySet().stream().filter(
                    docToAbsorb -> docToAbsorb.getValue() > 0
            ).forEach(docToAbsorb -> {
                captureActorSystem.tell(new DMSManualTriggerCommand(hostContext, docToAbsorb.getKey()));
            });
            // Return the number of documents to absorb;
            return ok(Integer.toString(docsToAbsorb.values().stream().reduce(Integer::sum).orElse(0)));
        } else {
            return badRequest();
        }
    }

    /**
     * Create new OBTypes from the given DMSTypes.
     *
     * @param request The request.
     * @return An empty OK result.
     */
    @With(TokenAuthenticationAction.class)
    public Result createOBTypeFromDMSTypes(final Http.Request request) {
        final JsonNode json = request.body().asJson();
        final OBUser user = request.attrs().get(OBAttrs.USER);
        final HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);

        if (json == null) {
            return badRequest("Expecting Json data");
        } else if (json.get("DMSTypes") == null || json.get("DMSTypes").toString().isEmpty()) {
            return badRequest("Missing parameter [DMSTypes]");
        } else {
            // Each element of DMSTypes becomes a new document type named after that DMS type.
            final DMSType[] pDMSTypes = Json.fromJson(json.get("DMSTypes"), DMSType[].class);
            if (pDMSTypes == null) {
                return badRequest("Unparsable parameter [DMSTypes]");
            } else {
                final IDMSService dmsService = this.dmsServiceFactory.create(hostContext);
                if (dmsService == null) {
                    return internalServerError("DMS service unavailable");
                } else {
                    final IDocumentTypeService documentTypeService = this.documentTypeServiceFactory.create(hostContext);
                    // For each DMS type, a document type is created with only its name and an
                    // empty list, then saved. The template loader adds extractors and yields the
                    // binding, which is added to a freshly read configuration saved with the false
                    // flag. The document type is then saved again. If one iteration throws, the
                    // types handled before it stay saved.
                    for (final DMSType pDMSType : pDMSTypes) {
                        final DocumentType documentType =
                                new DocumentType(null, pDMSType.getNameType(), null, null, new ArrayList<>());
                        documentTypeService.save(documentType, user);
                        // A new template loader is created for every DMS type in the loop.
                        final ITemplateLoader templateLoader = this.templateLoaderFactory.create(hostContext);
                        final DMSTypeBind dmsTypeBind = templateLoader.addExtractorsFromDMSType(pDMSType, documentType);
                        final DMSConfig dmsConfig = dmsService.getDBDMSConfig();
                        dmsConfig.addDmsType(dmsTypeBind);
                        dmsService.saveDMSConfig(dmsConfig, false);
                        documentTypeService.save(documentType, user);
                    }
                    return ok();
                }
            }
        }
    }

    /**
     * Return all DMS workflow.
     *
     * @param request The request.
     * @return The answer.
     */
    @With(TokenAuthenticationAction.class)
    public Result getDMSWorkflow(final Http.Request request) {
        // The workflows are serialized exactly as the service returns them.
        final IDMSService idmsService = this.dmsServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
        if (idmsService == null) {
            return internalServerError("DMS service unavailable");
        }
        return ok(Json.toJson(idmsService.getWorkflows()));
    }

    /** Return comments of a document.
     * @param request The request.
     * @param idDocument The document's ID.
     * @return comments of that document contained on DMS
     */
    @With(TokenAuthenticationAction.class)
    public Result getComments(final Http.Request request, final String idDocument) {
        // Only null is rejected here; an empty id goes on to the document lookup.
        if (idDocument == null) {
            return badRequest("Invalid argument docID");
        }
        final HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        final IDocumentBeanService documentBeanService = this.documentBeanServiceFactory.create(hostContext);
        final DocumentBean doc = documentBeanService.getDocById(idDocument);
        // An unknown document answers 500 with no body.
        if (doc == null) {
            return internalServerError();
        }
        List<DMSComment> dmsComments = new ArrayList<>();
        // DMS comments are fetched only when the document already has a DMS id. Otherwise, or when
        // the DMS service is unavailable, the list starts empty instead of failing.
        final String idDMS = doc.getDocumentOutputs().getIDDMS();
        if (idDMS != null && !idDMS.isEmpty()) {
            final IDMSService idmsService = this.dmsServiceFactory.create(hostContext);
            dmsComments = idmsService != null ? idmsService.getDMSCommentsFromDocument(idDMS) : dmsComments;
        }

        // Retrieving comments that haven't been sent to DMS yet
        final List<DMSComment> docComments = doc.getDocumentOutputs().getWaitingCommentToBeSent();
        // Waiting comments are appended after the DMS ones, so sent comments come first in the
        // answer; this addAll needs dmsComments to be a mutable list.
        if (docComments != null) {
            dmsComments.addAll(docComments);
        }
        return ok(Json.toJson(dmsComments));
    }

    /**
     * Create or edit a comment.
     *
     * @param request The request.
     * @return The answer.
     */
    @With(TokenAuthenticationAction.class)
    public Result saveComment(final Http.Request request) {
        final JsonNode json = request.body().asJson();
        final OBUser user = request.attrs().get(OBAttrs.USER);

        // Only DMSUser callers may write comments. This check runs before the body is inspected,
        // so any other caller gets 403 even when the body is malformed.
        if (!(user instanceof DMSUser)) {
            return forbidden("You're not authorized to edit comment on DMS");
        } else if (json == null) {
            return badRequest("Expecting Json data");
        } else if ((json.get("idDocument") == null) || (json.get("idDocument").toString().isEmpty())) {
            return badRequest("Missing parameter [idDocument]");
        } else if ((json.get("dmsComment") == null) || (json.get("dmsComment").toString().isEmpty())) {
            return badRequest("Missing parameter [dmsComment]");
        } else {
            final String idDocument = json.get("idDocument").asText();
            // idTask is optional and is passed as null when absent or empty.
            final String idTask = json.get("idTask") != null && !json.get("idTask").toString().isEmpty()
                    ? json.get("idTask").asText()
                    : null;
            final DMSComment pDMSComment = Json.fromJson(json.get("dmsComment"), DMSComment.class);

            if (pDMSComment == null) {
                return badRequest("cannot add null comment");
            } else {
                final IDMSService dmsService = this.dmsServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
                if (dmsService == null) {
                    return internalServerError();
                } else {
                    // A comment id of zero or less marks a new comment, and a positive id edits an
                    // existing one, where false from editComment maps to 500. For an addition, the
                    // returned int is read as an HTTP status: 200 or 201 give 200, 403 and 401
                    // both give 403, and anything else gives 500.
                    if (pDMSComment.getId() <= 0) {
                        final int result = dmsService.addNewComment(idDocument, pDMSComment, (DMSUser) user, idTask);
                        if (result == OK || result == CREATED) {
                            return ok();
                        } else if (result == FORBIDDEN) {
                            return forbidden();
                        } else if (result == UNAUTHORIZED) {
                            return forbidden();
                        } else {
                            return internalServerError();
                        }
                    } else if (dmsService.editComment(pDMSComment, (DMSUser) user)) {
                        return ok();
                    } else {
                        return internalServerError();
                    }
                }
            }
        }
    }

    /**
     * Delete comments (if user is a DMSUser).
     *
     * @param request The HTTP request.
     * @return The answer.
     */
    @With(TokenAuthenticationAction.class)
    public Result deleteComment(final Http.Request request) {
        final JsonNode json = request.body().asJson();
        final OBUser user = request.attrs().get(OBAttrs.USER);
        // The same authorization rule as in saveComment applies: only DMSUser callers may delete
        // comments.
        if (!(user instanceof DMSUser)) {
            return forbidden("You're not authorized to delete comment on DMS");
        } else if (json == null) {
            return badRequest("Expecting Json data");
        } else if ((json.get("ids") == null) || (json.get("ids").toString().isEmpty())) {
            return badRequest("Missing parameter [ids]");
        } else {
            // ids must bind to a string array; a null binding gives 400.
            final String[] ids = Json.fromJson(json.get("ids"), String[].class);
            if (ids == null) {
                return badRequest("cannot delete null comment");
            } else {
                final IDMSService idmsService = this.dmsServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
                // The array is copied into a list for the service. An unavailable service and a
                // false answer both give 500, so the caller cannot tell them apart.
                if (idmsService != null && idmsService.deleteDMSComments(Lists.newArrayList(ids), (DMSUser) user)) {
                    return ok();
                } else {
                    return internalServerError();
                }
            }
        }
    }

    /**
     * Handle external DMSTask validation.
     * @param request The Request
     * @return Internal task validation to be validate
     */
    @With(TokenAuthenticationAction.class)
    public Result validateDMSTask(final Http.Request request) {
        final JsonNode json = request.body().asJson();

        if (json == null) {
            return badRequest("Expecting Json data");
        } else if ((json.get("dmsTaskValidation") == null) || (json.get("dmsTaskValidation").toString().isEmpty())) {
            return badRequest("Missing parameter [dmsTaskValidation]");
        } else {
            // The bound validation and the calling user are handed to the service; its returned
            // validation is sent back, and a null answer maps to 500.
            final OBUser user = request.attrs().get(OBAttrs.USER);
            final DMSTaskValidation dmsTaskValidation = Json.fromJson(json.get("dmsTaskValidation"), DMSTaskValidation.class);
            final IDMSService idmsService = this.dmsServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
            if (idmsService == null) {
                return internalServerError("DMS service unavailable");
            } else {
                final DMSTaskValidation result = idmsService.handleExternTaskValidation(user, dmsTaskValidation);
                if (result != null) {
                    return ok(Json.toJson(result));
                } else {
                    return internalServerError("Cannot handle task validation");
                }
            }
        }
    }
}
