/*
 * Serves HTTP endpoints for host administration: sessions, database export, forbidden-character
 * handling, standard outputs, application information, licences, progression indicators, the SFTP
 * known-hosts file and FTP connection tests. Most actions read the HostContext that their @With
 * authentication action stored in the request attributes, along with the user, session id or token
 * where needed. They then build the matching service from an injected factory for that context and
 * turn the outcome into a Play Result. Shared state lives in the HostContext, whose authentication
 * context and progression indicators are read and changed here. Session removal and forced resets
 * both go through applyResetProgression.
 */
package controllers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.drarotro.common.license.qlm.exception.QLMInvalidLicenceException;
import com.drarotro.common.license.qlm.exception.QLMInvalidSignatureException;
import com.drarotro.common.license.qlm.exception.QLMNetworkException;
import com.drarotro.common.license.qlm.exception.QLMParseException;
import com.drarotro.common.request.OBAttrs;
import com.drarotro.common.services.ftp.IFTPService;
import com.drarotro.common.services.ftp.IFTPServiceFactory;
import com.drarotro.common.services.ftp.IFTPServiceFactoryFactory;
import com.drarotro.common.services.ftp.ISFTPService;
import com.drarotro.common.services.ftp.ISFTPServiceFactory;
import com.drarotro.common.services.ftp.OBFTPException;
import com.drarotro.common.utils.DataUtil;
import com.drarotro.common.utils.ProgressionIndicator;
import com.drarotro.common.utils.file.OBFileUtil;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.context.OBContextManager;
import com.drarotro.easycapture.core.model.exceptions.OBAlreadyProcessingException;
import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.general.AppInformation;
import com.drarotro.easycapture.core.model.licence.ElementRegistred;
import com.drarotro.easycapture.core.model.licence.LicenceInfo;
import com.drarotro.easycapture.core.model.licence.LicencesInfo;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.output.ForbiddenCharProcess;
import com.drarotro.easycapture.core.model.output.StandardOutput;
import com.drarotro.easycapture.core.model.output.ftp.AFTPOption;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.model.users.Rights.PAGE_RIGHT;
import com.drarotro.easycapture.core.model.users.Session;
import com.drarotro.easycapture.core.services.db.DbExportResult;
import com.drarotro.easycapture.core.services.db.IDBServiceFactory;
import com.drarotro.easycapture.core.services.db.IDbService;
import com.drarotro.easycapture.core.services.document.IDocumentService;
import com.drarotro.easycapture.core.services.document.IDocumentServiceFactory;
import com.drarotro.easycapture.core.services.general.IAppInformationService;
import com.drarotro.easycapture.core.services.general.IAppInformationServiceFactory;
import com.drarotro.easycapture.core.services.license.ILicenceService;
import com.drarotro.easycapture.core.services.license.ILicenceServiceFactory;
import com.drarotro.easycapture.core.services.logs.ILogService;
import com.drarotro.easycapture.core.services.logs.ILogServiceFactory;
import com.drarotro.easycapture.core.services.output.IManageOutputService;
import com.drarotro.easycapture.core.services.output.IManageOutputServiceFactory;
import com.drarotro.easycapture.core.services.translation.IMessagesI18nFactory;
import com.drarotro.easycapture.core.template.ITemplateLoader;
import com.drarotro.easycapture.core.template.ITemplateLoaderFactory;

import controllers.authentication.APIKeyOrBasicAuthenticationAction;
import controllers.authentication.CheckAction;
import controllers.authentication.TokenAuthenticationAction;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Singleton;

import org.bson.types.ObjectId;

import play.libs.Files;
import play.libs.Json;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.With;

/**
 * A single instance serves every request, so its fields hold only injected factories and the
 * context manager, while per-request data always comes from request attributes.
 */
@Singleton
public class WSCapture extends Controller {

    /**
     * No service is kept in a field; each action creates the service it needs from these
     * factories, passing the HostContext of the current request.
     */
    private final IDBServiceFactory dbServiceFactory;
    private final IMessagesI18nFactory messagesI18nFactory;
    private final ILogServiceFactory logServiceFactory;
    private final IManageOutputServiceFactory outputControllerFactory;
    private final ITemplateLoaderFactory templateLoaderFactory;
    private final IDocumentServiceFactory documentServiceFactory;

    private final ILicenceServiceFactory licenceServiceFactory;

    /**
     * Used only by resetHostContext.
     */
    private final OBContextManager obContextManager;
    private final IAppInformationServiceFactory appInformationServiceFactory;
    /**
     * Builds the SFTP service behind the known-hosts upload, download and delete actions.
     */
    private final ISFTPServiceFactory sftpServiceFactory;
    /**
     * Builds an FTP service factory per HostContext, which then builds one service per FTP option
     * set in testFTPConnexion.
     */
    private final IFTPServiceFactoryFactory serviceFactoryFactory;

    /**
     * Guice supplies every collaborator; the constructor only stores them and does no work.
     */
    @Inject
    public WSCapture(IDBServiceFactory dbServiceFactory,
                     IManageOutputServiceFactory pIOutputControllerFactory,
                     IMessagesI18nFactory pMessagesI18nFactory,
                     ILogServiceFactory logServiceFactory,
                     ITemplateLoaderFactory templateLoaderFactory,
                     IDocumentServiceFactory pIDocumentServiceFactory,
                     ILicenceServiceFactory licenceServiceFactory,
                     IAppInformationServiceFactory pAppInformationServiceFactory,
                     ISFTPServiceFactory sftpServiceFactory,
                     IFTPServiceFactoryFactory serviceFactoryFactory,
                     OBContextManager pOBContextManager) {
        this.dbServiceFactory = dbServiceFactory;
        this.outputControllerFactory = pIOutputControllerFactory;
        this.licenceServiceFactory = licenceServiceFactory;
        this.logServiceFactory = logServiceFactory;
        this.messagesI18nFactory = pMessagesI18nFactory;
        this.templateLoaderFactory = templateLoaderFactory;
        this.documentServiceFactory = pIDocumentServiceFactory;
        this.obContextManager = pOBContextManager;
        this.appInformationServiceFactory = pAppInformationServiceFactory;
        this.sftpServiceFactory = sftpServiceFactory;
        this.serviceFactoryFactory = serviceFactoryFactory;
        
    }

    /**
     * Asks the context manager to reset this request's HostContext and answers 200 when it reports
     * success, otherwise 500 with an empty body.
     */
    @With(APIKeyOrBasicAuthenticationAction.class)
    public Result resetHostContext(Http.Request request) {
        HostContext obContext  = request.attrs().get(OBAttrs.OB_CONTEXT);
        if(obContextManager.resetHostContext(obContext)) {
            return ok();
        }
        return internalServerError();
    }

    /**
     * Serializes whatever the application-information service returns from getInfoServer as JSON.
     */
    @With(CheckAction.class)
    public Result getInfoServer(Http.Request request) {
        HostContext obContext  = request.attrs().get(OBAttrs.OB_CONTEXT);
        IAppInformationService appInformationManage = appInformationServiceFactory.create(obContext);
        return ok(Json.toJson(appInformationManage.getInfoServer()));
    }

    @With(APIKeyOrBasicAuthenticationAction.class)
    public Result getSessions(Http.Request request) {
        OBUser userSession = request.attrs().get(OBAttrs.USER);
        HostContext obContext  = request.attrs().get(OBAttrs.OB_CONTEXT);
        // The caller needs a user holding the MANAGE_SESSION page right; a missing user or a
        // missing right both answer 401.
        if(userSession == null || !userSession.canAccessPage(PAGE_RIGHT.MANAGE_SESSION)){
             return unauthorized();
        }

        List<Session> resultList = obContext.getAuthenticationContext().getSessions();
        // An empty session list answers 500 with the text "No sessions" instead of an empty JSON
        // array, so clients must read that status as the empty case.
        if(!resultList.isEmpty()){
            return ok(Json.toJson(resultList));
        } else {
            return internalServerError("No sessions");
        }

    }

    @With(APIKeyOrBasicAuthenticationAction.class)
    public Result removeSession(Http.Request request){
        OBUser userSession = request.attrs().get(OBAttrs.USER);
        HostContext obContext  = request.attrs().get(OBAttrs.OB_CONTEXT);
        // Uses the same MANAGE_SESSION check as getSessions, but a refusal here answers 500 with a
        // text body.
        if(userSession == null || !userSession.canAccessPage(PAGE_RIGHT.MANAGE_SESSION)){
            return internalServerError("Cannot get specified session");
        }

        JsonNode json = request.body().asJson();
        if (json == null) {
             return badRequest("Expecting Json data");
        }

        // The body must carry a session field, whose node Jackson then binds to a Session.
        if(json.get("session") == null || "".equals(json.get("session").toString())){
            return badRequest("Missing parameter [session]");
        }

        Session session = Json.fromJson(json.get("session"), Session.class);

        // Cleanup runs only when the authentication context actually removed the session. It
        // unlocks documents held by that login and session, then resets every progression
        // indicator owned by the token user id built from the same session id and login.
        boolean removedSession = obContext.getAuthenticationContext().removeSession(session);
        if(removedSession){
            IDocumentService documentService = documentServiceFactory.create(obContext);
            documentService.unlockFromUser(session.getLogin(), session.getSessionID());
            // ALL_INDICATORS makes applyResetProgression enter all six branches; its Result is
            // discarded, and the caller always gets 200 "session terminate", even when no session
            // matched.
            applyResetProgression(obContext, "ALL_INDICATORS", ProgressionIndicator.generateTokenUserID(session.getSessionID(), session.getLogin()));
        }
        return ok("session terminate");

    }



    @With(TokenAuthenticationAction.class)
    public Result exportDb(Http.Request request) throws OBAlreadyProcessingException, ParseException {

        JsonNode json = request.body().asJson();
        if (json == null) {
             return badRequest("Expecting Json data");
        }

        // Defaults are an empty folder and buyer, all three archive flags false and both dates
        // null. Each JSON field overrides its default only when present, and asText("") and
        // asBoolean(false) fall back to these values for nodes Jackson cannot read as text or
        // boolean.
        String exportFolder = "";
        String buyerID = "";
        boolean archiveLogs = false;
        boolean archiveBundles = false;
        boolean archiveDocs = false;
        GregorianCalendar docsDateTo = null;
        GregorianCalendar bundlesDateTo = null;

        if (json.get("exportFolder") != null) {
             exportFolder = json.get("exportFolder").asText("");
        }
        if (json.get("archiveLogs") != null) {
             archiveLogs = json.get("archiveLogs").asBoolean(false);
        }
        if (json.get("archiveBundles") != null) {
             archiveBundles = json.get("archiveBundles").asBoolean(false);
        }
        if (json.get("archiveDocs") != null) {
             archiveDocs = json.get("archiveDocs").asBoolean(false);
        }
        if (json.get("buyer") != null) {
             buyerID = json.get("buyer").asText("");
        }
        // The date text is parsed by DataUtil.parseJsonDateParameter; a ParseException leaves the
        // action through its throws clause, so no export is started.
        if (json.get("docsDateTo") != null) {
             String sDate = json.get("docsDateTo").asText("");
             docsDateTo = DataUtil.parseJsonDateParameter(sDate);
        }
        if (json.get("bundlesDateTo") != null) {
             String sDate =  json.get("bundlesDateTo").asText("");
             bundlesDateTo = DataUtil.parseJsonDateParameter(sDate);

        }

        // The service is built from the request's HostContext, so the export and its later status
        // belong to that host.
        final IDbService dbService = dbServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
        // All parameters travel in one DbExportResult. The action answers 200 as soon as
        // sendExportDB returns, and a declared OBAlreadyProcessingException propagates to Play if
        // the service throws it.
        dbService.sendExportDB(new DbExportResult(exportFolder, archiveLogs, archiveBundles, archiveDocs, docsDateTo, bundlesDateTo, buyerID));

        return ok();
    }

    @With(TokenAuthenticationAction.class)
    public Result getExportDbStatus(Http.Request request) {
        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);

        // Returns the service's current DbExportResult as JSON, which lets a client follow an
        // export started by exportDb.
        final IDbService dbService = dbServiceFactory.create(hostContext);
        return ok(Json.toJson(dbService.getDbExportResult()));
    }

    @With(TokenAuthenticationAction.class)
    public Result getForbiddenCharProcess(Http.Request request) {
        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);

        IAppInformationService appInformationService = appInformationServiceFactory.create(hostContext);

        AppInformation appInformation = appInformationService.getAppInformation();
        // Only the ForbiddenCharProcess part of the stored AppInformation is sent, not the whole
        // object.
        return ok(Json.toJson(appInformation.getForbiddenCharProcess()));
    }

    @With(TokenAuthenticationAction.class)
    public Result setForbiddenCharProcess(Http.Request request) {

        final JsonNode json = request.body().asJson();
        // A missing body and a missing forbiddenCharProcess field both give the same 400 message.
        if (json == null || json.get("forbiddenCharProcess")==null) {
             return badRequest("bad parameter [forbiddenCharProcess]");
        }

        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);

        IAppInformationService appInformationService = appInformationServiceFactory.create(hostContext);

        // Json.fromJson binds the node to ForbiddenCharProcess. Only a node that binds to null
        // reaches the 500 branch, whose body echoes the whole request JSON.
        ForbiddenCharProcess output = Json.fromJson(json.get("forbiddenCharProcess"), ForbiddenCharProcess.class);
        if (output == null) {
             return internalServerError("Malformed JSON: " + json);
        }

        // Read-modify-write: the stored AppInformation is loaded, only its forbidden-character
        // setting is replaced, and the whole object is saved with its other fields as read.
        AppInformation appInformation = appInformationService.getAppInformation();
        appInformation.setForbiddenCharProcess(output);
        appInformationService.save(appInformation);

        return ok("OK");
    }

    @With(CheckAction.class)
    public Result getStandardOutput(Http.Request request) throws JsonProcessingException {
        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);

        IAppInformationService appInformationService = appInformationServiceFactory.create(hostContext);

        // Returns the outputs from getAndVerifyStandardOuputs; a JsonProcessingException from that
        // call leaves the action unhandled.
        return ok(Json.toJson(appInformationService.getAndVerifyStandardOuputs()));
    }

    @With(TokenAuthenticationAction.class)
    public Result setStandardOutput(Http.Request request) throws IOException {

        final JsonNode json = request.body().asJson();
        if (json == null || json.get("output")==null) {
             return badRequest("bad parameter [output]");
        }

        // The output node must bind to an array of StandardOutput, and the result replaces the
        // stored list in full. An empty array therefore clears every standard output.
        StandardOutput[] output = Json.fromJson(json.get("output"), StandardOutput[].class);
        if(output == null)
             return internalServerError("Malformed JSON: " + json);

        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);

        IAppInformationService appInformationService = appInformationServiceFactory.create(hostContext);
        AppInformation appInformation = appInformationService.getAppInformation();
        // Arrays.asList wraps the bound array in a fixed-size list rather than copying it.
        appInformation.setStandardOutputs(Arrays.asList(output));
        appInformationService.save(appInformation);

        // The log entry takes its login from the USER attribute set by the authentication action.
        OBUser userAction = request.attrs().get(OBAttrs.USER);

        ILogService logService = logServiceFactory.create(hostContext);

        // Records an UPDATE entry under the APPLICATION topic, using the message for that key from
        // the host's own message bundle.
        logService.sendAddLog(new Log(messagesI18nFactory.create(hostContext).getMessage("log.message.change.standard.input"),
                Log.ACTION.UPDATE, Log.TOPIC.APPLICATION, "",
                userAction.getLogin()));

        return ok("OK");
    }

    //API to edit / get AppInformation

    @With(TokenAuthenticationAction.class)
    public Result getAppInformation(Http.Request request) {
        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);

        IAppInformationService appInformationService = appInformationServiceFactory.create(hostContext);
        AppInformation appInformation = appInformationService.getAppInformation();
        // A null AppInformation answers 500 instead of a JSON null.
        if(appInformation != null) {
            return ok(Json.toJson(appInformation));
        }

        return internalServerError();
    }

    @With(TokenAuthenticationAction.class)
    public Result editAppInformation(Http.Request request) {

        final JsonNode json = request.body().asJson();
        if (json == null || json.get("appInformation")==null) {
             return badRequest("bad parameter [appInformation]");
        }

        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        IAppInformationService appInformationService = appInformationServiceFactory.create(hostContext);
        // The posted object replaces the stored one in full, after reInitStandardOutput rebuilds
        // its standard outputs from the host configuration. If the node binds to null, nothing is
        // saved and the caller still gets 200.
        AppInformation appInfo = Json.fromJson(json.get("appInformation"), AppInformation.class);
        if (appInfo != null) {
            appInfo.reInitStandardOutput(hostContext.getHostConfiguration());
            appInformationService.save(appInfo);
        }
        return ok();
    }


    @With(CheckAction.class)
    public Result getApplicationMode(Http.Request request) {
        // Sends the enum constant's name serialized as a JSON string, so the body is the quoted
        // name.
        return ok(Json.toJson(request.attrs().get(OBAttrs.OB_CONTEXT).getHostConfiguration().getApplicationMode().name()));
    }

    @With(TokenAuthenticationAction.class)
    public Result getLicenceInfos(Http.Request request) throws Exception {
        HostContext obContext  = request.attrs().get(OBAttrs.OB_CONTEXT);
        ILicenceService licenceService = licenceServiceFactory.create(obContext);
        LicencesInfo licencesInfo = licenceService.getLicencesInfo();
        // A null LicencesInfo answers 200 with an empty text body rather than JSON, so clients
        // must treat an empty body as no licence data.
        if (licencesInfo != null) {
            final JsonNode node = Json.toJson(licencesInfo);
            return ok(node);
        }
        return ok("");
    }



    @With(APIKeyOrBasicAuthenticationAction.class)
    public Result addNewLicence(Http.Request request) throws QLMInvalidLicenceException, QLMNetworkException, QLMInvalidSignatureException, QLMParseException {
        final JsonNode json = request.body().asJson();
        if (json == null) {
             return badRequest("Missing Json parameters");
        }

        if(json.get("activationKey") == null){
             return badRequest("Missing Json parameter [activationKey]");
        }

        // asText gives the node's textual form, so a numeric activation key is also accepted as
        // its digits.
        String activationKey = json.get("activationKey").asText();
        HostContext obContext  = request.attrs().get(OBAttrs.OB_CONTEXT);
        OBUser obUser = request.attrs().get(OBAttrs.USER);
        ILicenceService licenceService = licenceServiceFactory.create(obContext);
        // The licence service receives the key and the acting user. Its checked exceptions leave
        // the action through the throws clause, and a null result answers 406.
        LicenceInfo licenceInfo = licenceService.addNewLicence(activationKey, obUser);

        if(licenceInfo != null) {
            return ok(Json.toJson(licenceInfo));
        }
        return notAcceptable();
    }

    @With(TokenAuthenticationAction.class)
    public Result unRegisterClient(Http.Request request) {
        HostContext obContext  = request.attrs().get(OBAttrs.OB_CONTEXT);
        String token = request.attrs().get(OBAttrs.TOKEN);
        // Unregisters the element matching the request's TOKEN attribute; failure answers 500 with
        // a fixed message.
        if(obContext.getAuthenticationContext().unregistredElement(token)){
            return ok("OK");
        }
        return internalServerError("Can't delete token: ");
    }

    @With(CheckAction.class)
    public Result getOutputMethod(Http.Request request) {
        IManageOutputService iManageOutputService = outputControllerFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
        // Output methods are enum values and are sent as their names; an empty list answers 500.
        List<String> output = iManageOutputService.getOutputMethods().stream().map(Enum::name).collect(Collectors.toList());
        if(!output.isEmpty()){
            return ok(Json.toJson(output));
        }

        return internalServerError("can't get output methods");
    }

    @With(CheckAction.class)
    public Result getMachineID(Http.Request request){
        HostContext obContext  = request.attrs().get(OBAttrs.OB_CONTEXT);
        String machineId = obContext.getUidcomputer();
        // A null or empty machine id answers 500 with an empty body.
        if(machineId != null && !machineId.isEmpty()){
            return ok(machineId);
        }
        return internalServerError("");
    }

    @With(TokenAuthenticationAction.class)
    public Result getObjectID(){
        // Each call returns a newly generated BSON ObjectId as its 24-character hex string, with
        // no use of the request or host.
        return ok(ObjectId.get().toString());
    }


    @With(TokenAuthenticationAction.class)
    public Result canValidate(Http.Request request){
        IManageOutputService iManageOutputService = outputControllerFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
        // Always answers 200; the text body OK or KO carries the answer.
        if(iManageOutputService.canValidate()){
            return ok("OK");
        }
        return ok("KO");
    }


    @With(TokenAuthenticationAction.class)
    public Result getProgressionState(Http.Request request, String pIndicator){
        // A null indicator name answers 500 before the context is read.
        if(pIndicator==null)
            return internalServerError();

        HostContext obContext  = request.attrs().get(OBAttrs.OB_CONTEXT);


        // Maps names to indicator types by exact, case-sensitive match: TEMPLATE, DOCUMENT_TYPE,
        // THIRDPART_TYPE, FEC_ANALYZER, ACCOUNTING_IMPORT and ACCOUNTING_EXPORT. For example,
        // "FEC_ANALYZER" returns the JSON of the FECAnalyzer indicator. ALL_INDICATORS and any
        // other name fall through to 500.
        if(pIndicator.equals("TEMPLATE")){
            return ok(Json.toJson(obContext.getProgressionIndicatorFromType(ProgressionIndicator.TYPE.Template)));

        }else if (pIndicator.equals("DOCUMENT_TYPE")){
            return ok(Json.toJson(obContext.getProgressionIndicatorFromType(ProgressionIndicator.TYPE.DocType)));
        }else if (pIndicator.equals("THIRDPART_TYPE")){
            return ok(Json.toJson(obContext.getProgressionIndicatorFromType(ProgressionIndicator.TYPE.ThirdPartType)));
        }else if (pIndicator.equals("FEC_ANALYZER")){
            return ok(Json.toJson(obContext.getProgressionIndicatorFromType(ProgressionIndicator.TYPE.FECAnalyzer)));
        }else if (pIndicator.equals("ACCOUNTING_IMPORT")){
            return ok(Json.toJson(obContext.getProgressionIndicatorFromType(ProgressionIndicator.TYPE.ImportAccounts)));
        }else if (pIndicator.equals("ACCOUNTING_EXPORT")){
            return ok(Json.toJson(obContext.getProgressionIndicatorFromType(ProgressionIndicator.TYPE.ExportAccountEntry)));
        }

        return internalServerError();
    }



    @With(TokenAuthenticationAction.class)
    public Result forceResetProgression(Http.Request request, String pIndicator){
        OBUser user = request.attrs().get(OBAttrs.USER);
        HostContext obContext  = request.attrs().get(OBAttrs.OB_CONTEXT);
        // The session id attribute is matched against registered elements below to pick which
        // token user id to reset.
        String sessionID  =  request.attrs().get(OBAttrs.SESSION_ID);
        if(user == null)
            return internalServerError();

        JsonNode json = request.body().asJson();
        boolean forceForAll = false;
        // forceForAllUser is optional and defaults to false when the body or the field is absent.
        if(json != null && json.get("forceForAllUser") != null) {
            forceForAll = json.get("forceForAllUser").asBoolean();
        }
        // Resetting for every user needs the MANAGE_SESSION right; a user without it gets 401
        // before anything is reset.
        if(forceForAll && !user.canAccessPage(PAGE_RIGHT.MANAGE_SESSION))
            return unauthorized();


        List<ElementRegistred> cRegistered = obContext.getAuthenticationContext().getElementsRegistered();
        // The reset target starts as the request's raw TOKEN attribute. For example, if session S1
        // is registered and the login is alice, it becomes generateTokenUserID(S1, alice); if no
        // session matches, the raw token stays.
        String tokenUserID = request.attrs().get(OBAttrs.TOKEN);
        if(!forceForAll){
            for (ElementRegistred clientRegistred : cRegistered){
                // a registered session resets only the progression tied to this session and login
                if (clientRegistred.getSessionID().equals(sessionID)){
                    // The loop stops at the first registered element whose session id matches.
                    tokenUserID = ProgressionIndicator.generateTokenUserID(sessionID, user.getLogin());
                    break;
                }
            }
        }else{
            tokenUserID = ProgressionIndicator.RESET_ALL; //donc nous avons les droits de reset tout
        }

        /**
         * if we have removed all indicators of the user
         * we can now try to delete all of the index supposed to
         * be blocked be him
         */

        return applyResetProgression(obContext,  pIndicator, tokenUserID);

    }

    /**
     * Takes a token user id from forceResetProgression or removeSession and clears the selected
     * indicators for it.
     */
    private Result applyResetProgression(HostContext pOBContext, String pIndicator, String tokenUserID){
        // A null token user id turns the call into a no-op that still answers 200, which happens
        // when the request had no TOKEN attribute and no registered session matched.
        if(tokenUserID == null)
            return ok();

        if(pIndicator == null)
            return badRequest();

        // Each indicator has its own independent if rather than an else chain, so ALL_INDICATORS
        // enters all six blocks, one exact name enters one, and an unknown name enters none and
        // still answers 200.
        if(pIndicator.equals("ALL_INDICATORS") || pIndicator.equals("TEMPLATE")){
            ITemplateLoader templateLoader = templateLoaderFactory.create(pOBContext);
            // Templates are reset through the template loader instead of a context indicator. The
            // index update ledger is force-reset only when the loader reports that it reset
            // something for this user id.
            if(templateLoader.forceProgressionToResetFromUser(tokenUserID)) {
                templateLoader.forceResetIndexUpdateLedger();
            }

        }
        if(pIndicator.equals("ALL_INDICATORS") || pIndicator.equals("DOCUMENT_TYPE")){
            // The remaining indicators are fetched from the HostContext by type and reset for this
            // token user id, which may be the RESET_ALL value chosen by forceResetProgression.
            pOBContext.getProgressionIndicatorFromType(ProgressionIndicator.TYPE.DocType).resetFromUser(tokenUserID);
        }
        if(pIndicator.equals("ALL_INDICATORS") || pIndicator.equals("THIRDPART_TYPE")){
            pOBContext.getProgressionIndicatorFromType(ProgressionIndicator.TYPE.ThirdPartType).resetFromUser(tokenUserID);

        }

        if(pIndicator.equals("ALL_INDICATORS") || pIndicator.equals("FEC_ANALYZER")) {
            pOBContext.getProgressionIndicatorFromType(ProgressionIndicator.TYPE.FECAnalyzer).resetFromUser(tokenUserID);

        }

        if(pIndicator.equals("ALL_INDICATORS") || pIndicator.equals("ACCOUNTING_IMPORT")) {
            pOBContext.getProgressionIndicatorFromType(ProgressionIndicator.TYPE.ImportAccounts).resetFromUser(tokenUserID);

        }

        if(pIndicator.equals("ALL_INDICATORS") || pIndicator.equals("ACCOUNTING_EXPORT")) {
            pOBContext.getProgressionIndicatorFromType(ProgressionIndicator.TYPE.ExportAccountEntry).resetFromUser(tokenUserID);
        }

        return ok();
    }


    @With(CheckAction.class)
    public Result getPublicKey(Http.Request request) throws OBException {
        HostContext obContext  = request.attrs().get(OBAttrs.OB_CONTEXT);
        // Returns the public key of the authentication context's crypto helper as text; an
        // OBException from it propagates to Play.
        return ok(obContext.getAuthenticationContext().getContextCrypt().getPublicKey());
    }



    @With(TokenAuthenticationAction.class)
    public Result setKnowHosts(Http.Request request) throws IOException {
        HostContext context = request.attrs().get(OBAttrs.OB_CONTEXT);
        OBUser user = request.attrs().get(OBAttrs.USER);
        Http.MultipartFormData<Files.TemporaryFile> body = request.body().asMultipartFormData();
        // A null body gives null params, and the || short-circuit then returns 400 before
        // body.getFiles() is called on the null body.
        Map<String, String[]> params = body == null ? null : body.asFormUrlEncoded();
        if (params == null || body.getFiles() == null || body.getFiles().isEmpty()) {
             return badRequest("Missing parameters");
        }

        // Only the first uploaded file is used; any further files are ignored.
        Http.MultipartFormData.FilePart<Files.TemporaryFile> filePart = body.getFiles().get(0);
        // The upload is copied into a temporary file with replace enabled, handed to the SFTP
        // service, and deleted once saveKnowHostFile returns.
        File importFile = OBFileUtil.createFileInTempFolder("know_hosts", "");
        filePart.getRef().copyTo(importFile, true);

        ISFTPService sftpService = sftpServiceFactory.create(context);
        sftpService.saveKnowHostFile(importFile);
        importFile.delete();

        ILogService logService = logServiceFactory.create(context);
        // Logs an UPDATE entry under the APPLICATION topic with the uploading user's login.
        logService.sendAddLog(new Log(messagesI18nFactory.create(context).getMessage("log.message.change.standard.input"),
                Log.ACTION.UPDATE, Log.TOPIC.APPLICATION, "",
                user.getLogin()));

        return ok();
    }

    @With(TokenAuthenticationAction.class)
    public Result deleteKnowHostsFile(Http.Request request) {
        HostContext context = request.attrs().get(OBAttrs.OB_CONTEXT);

        ISFTPService sftpService = sftpServiceFactory.create(context);
        // Answers 200 once the SFTP service's delete call returns.
        sftpService.deleteKnowHostFile();
        return ok();
    }

    @With(TokenAuthenticationAction.class)
    public Result getKnowHosts(Http.Request request) {
        HostContext context = request.attrs().get(OBAttrs.OB_CONTEXT);
        ISFTPService sftpService = sftpServiceFactory.create(context);
        File knowHostFile = sftpService.getKnowHostFile();

        // A null or non-existent known-hosts file answers 204 instead of 404.
        if (knowHostFile == null|| !knowHostFile.exists())
            return noContent();

        // The file is sent as a binary attachment named known_hosts, whatever its name on disk.
        return ok(knowHostFile)
                .as("application/octet-stream")
                .withHeader("Content-disposition", "attachment; filename=known_hosts");
    }


    @With(TokenAuthenticationAction.class)
    public Result testFTPConnexion(Http.Request request) throws OBFTPException {
        OBUser user = request.attrs().get(OBAttrs.USER);
        HostContext obContext  = request.attrs().get(OBAttrs.OB_CONTEXT);
        if(user == null) {
            return internalServerError();
        }

        JsonNode json = request.body().asJson();
        // Without an ftpOption field, no FTP service is built and the action answers 400.
        if(json != null && json.get("ftpOption") != null){
            AFTPOption ftpOption = Json.fromJson(json.get("ftpOption"), AFTPOption.class);
            // Two-step construction: a factory bound to this host's context is built first, then a
            // service for the posted options.
            IFTPServiceFactory ftpServiceFactory = serviceFactoryFactory.create(obContext);

            IFTPService service = ftpServiceFactory.create(ftpOption);
            // Opens, tests and closes the connection in that order. A true test answers 200 and a
            // false one answers 400, and an OBFTPException from any of the three calls leaves the
            // action through its throws clause.
            service.openConnexion();
            boolean connexionOk = service.testConnexion();
            service.closeConnexion();

            return connexionOk ? ok() : badRequest("Connexion failed");
        }
        return badRequest("Missing parameter [ftpOption]");
    }

}
