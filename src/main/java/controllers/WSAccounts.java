/*
 * Serves the HTTP endpoints for accounting: charts of accounts, account import and export
 * templates, financial periods, ledgers, account-entry bundles and their export, and on-demand
 * generation of account entries, labels and analytical breakdowns. Each action runs behind
 * TokenAuthenticationAction and reads the user, the HostContext and sometimes the session id from
 * request attributes. It then builds a fresh service or DAO from an injected factory bound to that
 * context, and turns the outcome into a Play Result, usually JSON. Several write actions add a
 * translated audit log entry once the change has gone through. A bundle usually goes through
 * getBundles or getCurrentBundle, then exportBundle, then setExportBundleStatus, which uses the
 * BundleID header that exportBundle returns.
 */
package controllers;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.drarotro.common.request.OBAttrs;
import com.drarotro.common.utils.OBLogger;
import com.drarotro.common.utils.file.OBFileUtil;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.accountingEnvironment.FinancialPeriod;
import com.drarotro.easycapture.core.accounting.accountingEnvironment.Ledger;
import com.drarotro.easycapture.core.accounting.accounts.Account;
import com.drarotro.easycapture.core.accounting.bundle.AccountEntryBundle;
import com.drarotro.easycapture.core.accounting.configuration.GeneralAccountingConfiguration;
import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.accounting.entries.AccountEntryLine;
import com.drarotro.easycapture.core.accounting.entries.TemplateAEPart;
import com.drarotro.easycapture.core.accounting.template.export.AccountingExportTemplate;
import com.drarotro.easycapture.core.accounting.template.export.AccountingExportTemplateScript;
import com.drarotro.easycapture.core.accounting.template.export.AccountingExportTemplateTxtCSV;
import com.drarotro.easycapture.core.accounting.template.export.ExportVariableModel;
import com.drarotro.easycapture.core.accounting.template.export.sage.AccountingExportTemplateSageOMC;
import com.drarotro.easycapture.core.accounting.template.imports.AccountsTemplateImport;
import com.drarotro.easycapture.core.accounting.template.imports.AccountsTemplateImportBDDSQL;
import com.drarotro.easycapture.core.accounting.template.imports.AccountsTemplateImportSageOMC;
import com.drarotro.easycapture.core.accounting.template.imports.txtcsv.AccountsTemplateImportTxtCSV;
import com.drarotro.easycapture.core.accounting.template.imports.xml.AccountsTemplateImportXML;
import com.drarotro.easycapture.core.business.document.builder.SimpleDocIndexExtractor;
import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;
import com.drarotro.easycapture.core.business.flatDetections.index.AIndexInfo;
import com.drarotro.easycapture.core.dao.accounting.AccountDAO;
import com.drarotro.easycapture.core.dao.accounting.AccountDAOFactory;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryBundleDAO;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryBundleDAOFactory;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryDAO;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryDAOFactory;
import com.drarotro.easycapture.core.dao.accounting.AccountTemplateImportDAO;
import com.drarotro.easycapture.core.dao.accounting.AccountTemplateImportDAOFactory;
import com.drarotro.easycapture.core.dao.accounting.AccountingTemplateExportDAO;
import com.drarotro.easycapture.core.dao.accounting.AccountingTemplateExportDAOFactory;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDaoFactory;
import com.drarotro.easycapture.core.dao.general.AppInformationDAO;
import com.drarotro.easycapture.core.dao.general.AppInformationDAOFactory;
import com.drarotro.easycapture.core.model.Autocomplete;
import com.drarotro.easycapture.core.model.bean.AdditionalInformation;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.exceptions.OBAlreadyProcessingException;
import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.general.AppInformation;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.output.StandardOutput;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.accounting.AEBuilderParams;
import com.drarotro.easycapture.core.services.accounting.IAccountEntryBuilderService;
import com.drarotro.easycapture.core.services.accounting.IAccountEntryBuilderServiceFactory;
import com.drarotro.easycapture.core.services.accounting.IAccountEntryService;
import com.drarotro.easycapture.core.services.accounting.IAccountEntryServiceFactory;
import com.drarotro.easycapture.core.services.accounting.IAccountService;
import com.drarotro.easycapture.core.services.accounting.IAccountServiceFactory;
import com.drarotro.easycapture.core.services.accounting.IAccountingConfigurationService;
import com.drarotro.easycapture.core.services.accounting.IAccountingConfigurationServiceFactory;
import com.drarotro.easycapture.core.services.accounting.aimport.IAccountingImportService;
import com.drarotro.easycapture.core.services.accounting.aimport.IAccountingImportServiceFactory;
import com.drarotro.easycapture.core.services.accounting.aimport.IAccountingImportTemplateService;
import com.drarotro.easycapture.core.services.accounting.aimport.IAccountingImportTemplateServiceFactory;
import com.drarotro.easycapture.core.services.accounting.bundle.IBundleService;
import com.drarotro.easycapture.core.services.accounting.bundle.IBundleServiceFactory;
import com.drarotro.easycapture.core.services.accounting.exporter.ExportedBundle;
import com.drarotro.easycapture.core.services.accounting.exporter.ExportedBundleFile;
import com.drarotro.easycapture.core.services.accounting.exporter.IAccountingExportTemplateService;
import com.drarotro.easycapture.core.services.accounting.exporter.IAccountingExportTemplateServiceFactory;
import com.drarotro.easycapture.core.services.accounting.templatebuilder.ITemplateAEBuilderService;
import com.drarotro.easycapture.core.services.accounting.templatebuilder.ITemplateAEBuilderServiceFactory;
import com.drarotro.easycapture.core.services.corporate.IBuyerService;
import com.drarotro.easycapture.core.services.corporate.IBuyerServiceFactory;
import com.drarotro.easycapture.core.services.corporate.IThirdPartService;
import com.drarotro.easycapture.core.services.corporate.IThirdPartServiceFactory;
import com.drarotro.easycapture.core.services.document.IDocumentOutputService;
import com.drarotro.easycapture.core.services.document.IDocumentOutputServiceFactory;
import com.drarotro.easycapture.core.services.document.IDocumentTypeService;
import com.drarotro.easycapture.core.services.document.IDocumentTypeServiceFactory;
import com.drarotro.easycapture.core.services.logs.ILogService;
import com.drarotro.easycapture.core.services.logs.ILogServiceFactory;
import com.drarotro.easycapture.core.services.output.IManageOutputService;
import com.drarotro.easycapture.core.services.output.IManageOutputServiceFactory;
import com.drarotro.easycapture.core.services.translation.IMessagesI18n;
import com.drarotro.easycapture.core.services.translation.IMessagesI18nFactory;
import com.drarotro.easycapture.core.template.DocumentType;
import com.drarotro.easycapture.core.template.ITemplateLoader;
import com.drarotro.easycapture.core.template.ITemplateLoaderFactory;
import com.drarotro.easycapture.core.template.Template;

import controllers.authentication.TokenAuthenticationAction;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletionStage;

import javax.inject.Singleton;

import models.request.OBObjectID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import play.libs.Files;
import play.libs.Json;
import play.mvc.Action;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.With;

/**
 * One instance handles every request, so nothing request-specific may be stored in fields: every
 * field is final and set once in the constructor, and per-request services are always created
 * inside the action from the request's HostContext.
 */
@Singleton
public class WSAccounts extends Controller {
    /**
     * Multipart form field holding the buyer id; analyzeFECFile and importAccount both read only
     * its first value.
     */
    private static final String BUYER_FORM_KEY = "buyer";
    /**
     * Shared logger; editAccounts and getVariablesToBind pass the request's HostContext with each
     * message so the log line carries that context.
     */
    private final OBLogger logger;
    /**
     * Each factory below only builds a DAO or service for a given HostContext; actions call
     * create(context) on every request and never keep the product beyond the call.
     */
    private final AccountDAOFactory accountDAOFactory;
    private final AccountTemplateImportDAOFactory templateImportDAOFactory;
    private final AccountEntryDAOFactory accountEntryDAOFactory;
    private final DocumentBeanDaoFactory documentBeanDaoFactory;
    private final AppInformationDAOFactory appInformationDAOFactory;
    private final AccountingTemplateExportDAOFactory accountingTemplateExportDAOFactory;
    private final AccountEntryBundleDAOFactory accountEntryBundleDAOFactory;
    private final IDocumentTypeServiceFactory documentTypeServiceFactory;
    private final IThirdPartServiceFactory thirdPartServiceFactory;
    private final ITemplateLoaderFactory templateLoaderFactory;
    private final IBuyerServiceFactory buyerServiceFactory;
    private final ILogServiceFactory logServiceFactory;
    private final IAccountServiceFactory accountServiceFactory;
    private final ITemplateAEBuilderServiceFactory templateAEBuilderServiceFactory;
    private final IAccountingConfigurationServiceFactory accountingConfigurationServiceFactory;
    private final IAccountEntryServiceFactory accountEntryServiceFactory;
    private final IAccountingExportTemplateServiceFactory accountingExportServiceFactory;
    private final IMessagesI18nFactory messagesI18nFactory;
    private final IBundleServiceFactory bundleServiceFactory;
    private final IAccountingImportTemplateServiceFactory accountingImportTemplateServiceFactory;
    private final IAccountEntryBuilderServiceFactory accountEntryBuilderServiceFactory;
    private final IDocumentOutputServiceFactory documentOutputServiceFactory;
    private final IManageOutputServiceFactory outputControllerFactory;
    private final IAccountingImportServiceFactory accountingImportServiceFactory;

    /**
     * Guice constructor injection; the parameter order does not match the field order, so each
     * factory is matched to its field by name in the assignments below, not by position.
     */
    @Inject
    public WSAccounts(
            AccountDAOFactory pAccountDAOFactory,
            AccountTemplateImportDAOFactory pTemplateImportDAOFactory,
            AccountEntryDAOFactory pAccountEntryDAOFactory,
            ITemplateLoaderFactory pTemplateLoaderFactory,
            AppInformationDAOFactory pAppInformationDAOFactory,
            DocumentBeanDaoFactory pDocumentBeanDaoFactory,
            ILogServiceFactory pLogServiceFactory,
            IAccountingExportTemplateServiceFactory pIAccountingExportTemplateServiceFactory,
            IAccountEntryServiceFactory pIAccountEntryServiceFactory,
            IAccountServiceFactory pAccountServiceFactory,
            AccountingTemplateExportDAOFactory pAccountingTemplateExportDAOFactory,
            AccountEntryBundleDAOFactory pAccountEntryBundleDAOFactory,
            IBuyerServiceFactory pBuyerServiceFactory,
            IThirdPartServiceFactory pThirdPartServiceFactory,
            IAccountingConfigurationServiceFactory pIAccountingConfigurationServiceFactory,
            IMessagesI18nFactory pMessagesI18nFactory,
            IBundleServiceFactory pBundleServiceFactory,
            IDocumentTypeServiceFactory pDocumentTypeServiceFactory,
            IAccountingImportTemplateServiceFactory pAccountingImportServiceFactory,
            IAccountEntryBuilderServiceFactory pAccountEntryBuilderServiceFactory,
            IDocumentOutputServiceFactory documentOutputServiceFactory,
            ITemplateAEBuilderServiceFactory pITemplateAEBuilderServiceFactory,
            IManageOutputServiceFactory pIOutputControllerFactory,
            IAccountingImportServiceFactory accountingImportServiceFactory
    ) {
        this.accountDAOFactory = pAccountDAOFactory;
        this.logServiceFactory = pLogServiceFactory;
        this.templateLoaderFactory = pTemplateLoaderFactory;
        this.buyerServiceFactory = pBuyerServiceFactory;
        this.accountingConfigurationServiceFactory = pIAccountingConfigurationServiceFactory;
        this.accountServiceFactory = pAccountServiceFactory;
        this.documentBeanDaoFactory = pDocumentBeanDaoFactory;
        this.appInformationDAOFactory = pAppInformationDAOFactory;
        this.templateImportDAOFactory = pTemplateImportDAOFactory;
        this.accountingExportServiceFactory = pIAccountingExportTemplateServiceFactory;
        this.accountingTemplateExportDAOFactory = pAccountingTemplateExportDAOFactory;
        this.accountEntryDAOFactory = pAccountEntryDAOFactory;
        this.accountEntryServiceFactory = pIAccountEntryServiceFactory;
        this.accountEntryBundleDAOFactory = pAccountEntryBundleDAOFactory;
        this.thirdPartServiceFactory = pThirdPartServiceFactory;
        this.messagesI18nFactory = pMessagesI18nFactory;
        this.bundleServiceFactory = pBundleServiceFactory;
        this.accountingImportTemplateServiceFactory = pAccountingImportServiceFactory;
        this.documentTypeServiceFactory = pDocumentTypeServiceFactory;
        this.accountEntryBuilderServiceFactory = pAccountEntryBuilderServiceFactory;
        this.documentOutputServiceFactory = documentOutputServiceFactory;
        this.outputControllerFactory = pIOutputControllerFactory;
        this.templateAEBuilderServiceFactory = pITemplateAEBuilderServiceFactory;
        this.accountingImportServiceFactory = accountingImportServiceFactory;

        // The logger is built here rather than injected, tagged with this controller's class.
        this.logger = new OBLogger(WSAccounts.class);
    }

    /**
     * Deletes every account of the given buyer through the account service, which also receives
     * the user. The buyer id is not checked here, no audit log is written, and any exception goes
     * to Play's error handling rather than becoming a custom 500.
     */
    @With(TokenAuthenticationAction.class)
    public Result deleteAccounts(Http.Request request, String pBuyerId) {
        OBUser user = request.attrs().get(OBAttrs.USER);
        HostContext context = request.attrs().get(OBAttrs.OB_CONTEXT);
        IAccountService accountService = accountServiceFactory.create(context);
        accountService.deleteAccountsByBuyer(user, pBuyerId);
        return Action.ok("");
    }

    @With(TokenAuthenticationAction.class)
    public Result deleteAccount(Http.Request request, String idAccount) {
        // A null or empty id is answered with 500 before any service is created, not with 400 as
        // in most other actions.
        if (idAccount == null || idAccount.isEmpty())
            return Action.internalServerError("can't delete account: " + idAccount);
        OBUser user = request.attrs().get(OBAttrs.USER);
        HostContext context = request.attrs().get(OBAttrs.OB_CONTEXT);
        try {
            IAccountService accountService = accountServiceFactory.create(context);
            accountService.deleteAccount(idAccount);
            // The log entry is built only after deleteAccount returns, so a delete that throws
            // leaves no audit record. An exception while building or sending the log also lands in
            // the catch and yields 500, even though the account was already removed.
            ILogService logService = logServiceFactory.create(context);
            IMessagesI18n translations = messagesI18nFactory.create(context);
            String message = translations.getMessage("log.message.delete.account");
            Log log = new Log(message, Log.ACTION.DELETE, Log.TOPIC.ACCOUNTS, idAccount, user.getLogin());
            logService.sendAddLog(log);
            return Action.ok("");
        } catch (Exception e) {
            return Action.internalServerError("can't delete account: " + idAccount);
        }
    }


    @SuppressWarnings("Duplicates")
    @With(TokenAuthenticationAction.class)
    public Result deleteImportTemplate(Http.Request request, String id) {
        OBUser user = request.attrs().get(OBAttrs.USER);
        HostContext context = request.attrs().get(OBAttrs.OB_CONTEXT);
        try {
            AccountTemplateImportDAO dao = templateImportDAOFactory.create(context);
            dao.delete(id);
            ILogService logService = logServiceFactory.create(context);
            IMessagesI18n translations = messagesI18nFactory.create(context);
            String message = translations.getMessage("log.message.accounting.delete.import.template");
            Log log = new Log(message, Log.ACTION.DELETE, Log.TOPIC.TEMPLATES, id, user.getLogin());
            logService.sendAddLog(log);
            return Action.ok("");
        } catch (Exception e) {
            return Action.internalServerError("can't delete import template: " + id);
        }
    }

    /**
     * Expects a body like {"ids": ["a","b"]}; the JSON array is bound to String[] and wrapped with
     * Arrays.asList, which gives a fixed-size list backed by that array.
     */
    @With(TokenAuthenticationAction.class)
    public Result deleteAccountEntries(Http.Request request) throws OBException {
        JsonNode parameterBody = request.body().asJson();
        String[] rawIds = Json.fromJson(parameterBody.get("ids"), String[].class);
        List<String> ids = Arrays.asList(rawIds);

        // An empty array such as {"ids": []} stops here with 400; this check runs before any
        // service is created.
        if (ids.isEmpty()) return badRequest("Missing parameter [idsNode]");

        IBundleService bundleService = bundleServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
        // The bundle service gets the user, the ids, the DELETE log action and a flag, and answers
        // with one boolean; true maps to 200 with an empty body, false to 500.
        boolean deleted = bundleService.deleteAccountEntries(request.attrs().get(OBAttrs.USER), ids, Log.ACTION.DELETE, true);

        if (deleted) return ok("");

        return Action.internalServerError("can't delete account entry: ");
    }

    @With(TokenAuthenticationAction.class)
    public Result deleteBundle(Http.Request request, String id) {
        // The bundle is loaded first so the service receives the full object rather than the id. A
        // null id, an id with no stored bundle and a refusal by the service all end in the same
        // 500 naming the id.
        if (id != null) {
            HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
            AccountEntryBundleDAO bundleDAO = accountEntryBundleDAOFactory.create(hostContext);
            AccountEntryBundle bundle = bundleDAO.getByID(id);
            if (bundle != null) {
                IBundleService bundleService = bundleServiceFactory.create(hostContext);
                if (bundleService.deleteBundle(request.attrs().get(OBAttrs.USER), bundle, true))
                    return ok();
            }
        }
        return Action.internalServerError("Impossible to delete bundle with id: " + id);
    }

    @With(TokenAuthenticationAction.class)
    public Result refreshCollectiveAccount(Http.Request request, String pBuyerID) {
        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        IAccountService accountService = accountServiceFactory.create(hostContext);
        accountService.refreshCollectiveAccount(pBuyerID);
        return Action.ok("Collective accounts refreshed");
    }

    @SuppressWarnings("Duplicates")
    @With(TokenAuthenticationAction.class)
    public Result getCollectivesAccounts(Http.Request request, String pBuyerId) {

        // A missing buyer id is a 400, but a user who may not access the buyer gets a 500 with no
        // body rather than 403, and no accounts are read.
        if (pBuyerId == null || pBuyerId.isEmpty()) return badRequest("Missing BuyerID");
        if (!request.attrs().get(OBAttrs.USER).canAccessBuyer(pBuyerId)) return Action.internalServerError();

        HostContext context = request.attrs().get(OBAttrs.OB_CONTEXT);
        IAccountService accountService = accountServiceFactory.create(context);
        Iterable<Account> accounts = accountService.getCollectiveAccounts(pBuyerId);

        return Action.ok(Json.toJson(accounts));
    }


    @SuppressWarnings("Duplicates")
    @With(TokenAuthenticationAction.class)
    public Result editAccounts(Http.Request request) {
        List<Account> accounts = new ArrayList<>();
        JsonNode json = request.body().asJson();
        if (json == null)
            return badRequest("Expecting Json data");
        // These checks reject only a missing key: toString of a present node is never empty, since
        // even an empty string value renders as two quote characters, so an empty text value gets
        // through.
        if (json.get("accounts") == null || "".equals(json.get("accounts").toString()))
            return badRequest("Missing parameter [accounts]");
        if (json.get("createNewSupliers") == null || "".equals(json.get("createNewSupliers").toString()))
            return badRequest("Missing parameter [createNewSupliers]");
        if (json.get("changeAccountIfExist") == null || "".equals(json.get("changeAccountIfExist").toString()))
            return badRequest("Missing parameter [changeAccountIfExist]");
        HostContext context = request.attrs().get(OBAttrs.OB_CONTEXT);
        try {
            // The array node is turned back into text and parsed with a fresh ObjectMapper and a
            // TypeReference, so that the element type stays Account instead of a raw map. Any
            // parse error is logged as a warning and answered with 400.
            accounts = new ObjectMapper().readValue(json.get("accounts").toString(), new TypeReference<List<Account>>() {
            });
        } catch (Exception e) {
            logger.warn(context, "Unable to unparse accounts", e);
            return badRequest("Invalid parameter [accounts]");
        }
        // Jackson's asBoolean returns true for a JSON true, for the text "true", or for a non-zero
        // number; anything else, including "1" sent as text, gives false.
        boolean createNewSupliers = json.get("createNewSupliers").asBoolean();
        boolean changeAccountIfExist = json.get("changeAccountIfExist").asBoolean();
        IAccountService accountService = accountServiceFactory.create(context);
        // The service returns null on success and an error message otherwise; a message becomes
        // the body of a 500. On success the same list given to the service is echoed back as JSON.
        String res = accountService.editAccounts(request.attrs().get(OBAttrs.USER), accounts, createNewSupliers, changeAccountIfExist);

        if (res != null)
            return Action.internalServerError(res);

        return Action.ok(Json.toJson(accounts));
    }

    @With(TokenAuthenticationAction.class)
    public Result setPersonalAccountToThirdPart(Http.Request request, OBObjectID thirdPartID, OBObjectID accountID) {
        IAccountService accountService = accountServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
        ThirdPart result = accountService.setPersonalAccountToThirdPart(thirdPartID.getId(), accountID.getId());

        if (result != null) return Action.ok(Json.toJson(result));

        return Action.internalServerError("Can not set personalAccount");
    }

    @With(TokenAuthenticationAction.class)
    public Result editImportTemplates(Http.Request request) {
        JsonNode json = request.body().asJson();
        if (json == null) return badRequest("Expecting Json data");

        if (json.get("templateImport") == null || json.get("templateImport").toString().isEmpty())
            return badRequest("Missing parameter [templateImport]");

        AccountsTemplateImport wsObject = Json.fromJson(json.get("templateImport"), AccountsTemplateImport.class);

        String[] buyerID = null;
        if (json.get("buyerIDs") != null && !json.get("buyerIDs").toString().isEmpty())
            buyerID = Json.fromJson(json.get("buyerIDs"), String[].class);

        OBUser user = request.attrs().get(OBAttrs.USER);
        HostContext context = request.attrs().get(OBAttrs.OB_CONTEXT);
        // Json.fromJson can yield null, for example for a JSON null value, which passes the
        // presence check above; that case returns 500 before the service is called.
        if (wsObject == null)
            return internalServerError("expecting Json Data");

        IAccountingImportTemplateService importService = accountingImportTemplateServiceFactory.create(context);
        // The id in the response is read from the same object after this call, so it reflects
        // whatever id the save leaves on it.
        importService.saveAndCheckExportTemplate(wsObject, buyerID, user);

        return ok(wsObject.getIdString());
    }

    @With(TokenAuthenticationAction.class)
    public Result editFinancialPeriod(Http.Request request) {
        JsonNode json = request.body().asJson();
        if (json == null) return badRequest("Expecting Json data");

        if (json.get("financialPeriod") == null || "".equals(json.get("financialPeriod").toString()))
            return badRequest("Missing parameter [financialPeriod]");

        if (json.get("buyerID") == null || "".equals(json.get("buyerID").toString()))
            return badRequest("Missing parameter [buyerID]");

        FinancialPeriod wsObject = Json.fromJson(json.get("financialPeriod"), FinancialPeriod.class);
        String pBuyerID = json.get("buyerID").textValue();

        IBuyerService buyerService = buyerServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
        if (buyerService.addFinancialPeriod(pBuyerID, wsObject))
            return ok(pBuyerID);

        return internalServerError();
    }

    @With(TokenAuthenticationAction.class)
    public Result editLedger(Http.Request request) {
        JsonNode json = request.body().asJson();
        if (json == null) return badRequest("Expecting Json data");

        if (json.get("ledger") == null || "".equals(json.get("ledger").toString()))
            return badRequest("Missing parameter [ledger]");

        if (json.get("buyerID") == null || "".equals(json.get("buyerID").toString()))
            return badRequest("Missing parameter [buyerID]");

        Ledger wsObject = Json.fromJson(json.get("ledger"), Ledger.class);
        String pBuyerID = json.get("buyerID").textValue();

        IBuyerService buyerService = buyerServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
        if (!pBuyerID.isEmpty()) {
            Buyer buyer = buyerService.getBuyerByID(pBuyerID);
            if (buyer != null) {
                buyer.addLedger(wsObject);
                buyerService.editBuyer(buyer);
                return ok(buyer.getIdString());
            }
        }

        return internalServerError();
    }

    @SuppressWarnings("Duplicates")
    @With(TokenAuthenticationAction.class)
    public Result changeImportTemplateDefault(Http.Request request) {
        try {
            JsonNode json = request.body().asJson();

            if (json == null)
                return badRequest("Expecting Json data");

            if (json.get("id") == null || "".equals(json.get("id").asText()))
                return badRequest("Missing parameter [id]");

            String id = json.get("id").asText();

            AccountTemplateImportDAO dao = templateImportDAOFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
            if (dao.changeTemplateUsed(id)) {
                return ok(id);
            }
            return internalServerError("can't change default template");
        } catch (Exception e) {
            return internalServerError("can't change default template");
        }
    }

    @With(TokenAuthenticationAction.class)
    public Result getImportTemplates(Http.Request request, String type) {
        HostContext context = request.attrs().get(OBAttrs.OB_CONTEXT);
        IAccountingImportTemplateService accountingImportService = accountingImportTemplateServiceFactory.create(context);
        switch (type) {
            case "AccountsTemplateImportXML":
                Iterable<AccountsTemplateImportXML> templates = accountingImportService.getByType(AccountsTemplateImportXML.class);
                return ok(Json.toJson(templates));
            case "AccountsTemplateImportTxtCSV":
                Iterable<AccountsTemplateImportTxtCSV> templatesTxtCSV = accountingImportService.getByType(AccountsTemplateImportTxtCSV.class);
                return ok(Json.toJson(templatesTxtCSV));
            case "AccountsTemplateImportBDDSQL":
                Iterable<AccountsTemplateImportBDDSQL> templatesBDDSQL = accountingImportService.getByType(AccountsTemplateImportBDDSQL.class);
                return ok(Json.toJson(templatesBDDSQL));
            case "AccountsTemplateImportSageOMC":
                Iterable<AccountsTemplateImportSageOMC> templateImportSageOMCs = accountingImportService.getByType(AccountsTemplateImportSageOMC.class);
                return Action.ok(Json.toJson(templateImportSageOMCs));
            default:
                return ok(Json.toJson(accountingImportService.getAll()));
        }
    }

    @With(TokenAuthenticationAction.class)
    public Result getAllImportTemplates(Http.Request request) {
        HostContext context = request.attrs().get(OBAttrs.OB_CONTEXT);
        IAccountingImportTemplateService accountingImportService = accountingImportTemplateServiceFactory.create(context);
        return ok(Json.toJson(accountingImportService.getAll()));
    }

    @With(TokenAuthenticationAction.class)
    public Result getDefaultImportTemplates(Http.Request request) {
        AccountsTemplateImport defaultTemplate = accountingImportTemplateServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).getDefaultImportTemplates();

        if (defaultTemplate != null) return ok(Json.toJson(defaultTemplate));

        return ok("");
    }

    @With(TokenAuthenticationAction.class)
    public Result getImportTemplateById(Http.Request request, String id) throws IOException {
        return getImportTemplateByIdAndOutput(request, id, false);
    }

    @With(TokenAuthenticationAction.class)
    public Result getImportTemplateByIdAndOutput(Http.Request request, String pID, boolean pOutputFile) throws IOException {
        IAccountingImportTemplateService accountingImportService = accountingImportTemplateServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
        AccountsTemplateImport template = accountingImportService.getImportTemplateById(pID);

        if (template != null) {
            if (pOutputFile) {
                File tempExport = OBFileUtil.createFileInTempFolder(template.getName(), ".caip");
                FileUtils.write(tempExport, Json.toJson(template).toString(), Charset.defaultCharset());
                // Access-Control-Expose-Headers lets browser code on another origin read
                // Content-disposition and fileName, which it needs to name the saved file.
                return ok(tempExport)
                        .as("application/octet-stream")
                        .withHeader("Content-disposition", "attachment; filename=" + template.getName())
                        .withHeader("fileName", template.getName())
                        .withHeader("Access-Control-Expose-Headers", "Content-disposition, Content-Length, fileName, Access-Control-Expose-Headers, content-type");
            } else {
                return ok(Json.toJson(template));
            }
        }

        // A template that cannot be found gives 500, not 404, in both modes.
        return internalServerError("can't get import export template:" + pID);
    }

    @With(TokenAuthenticationAction.class)
    public Result getAccountGET(Http.Request request, String buyerId, String textToSearch, String nbMax, String searchMode, String pType, String page, String pSortField) {

        int nbMaxI = 0;
        int pageI = 0;
        Autocomplete.SearchMode searchModeM = Autocomplete.SearchMode.START_WITH;
        // An unknown search mode name makes valueOf throw IllegalArgumentException, which is not
        // caught here, unlike in getAccountJSON.
        if (!"_".equals(searchMode))
            searchModeM = Autocomplete.SearchMode.valueOf(searchMode);
        // Integer.parseInt throws NumberFormatException for non-numeric text such as "ten"; that
        // exception is not caught here either.
        if (nbMax != null && !nbMax.isEmpty() && !nbMax.equals("_"))
            nbMaxI = Integer.parseInt(nbMax);
        if (page != null && !page.isEmpty() && !page.equals("_"))
            pageI = Integer.parseInt(page);

        return getAccountResult(request, nbMaxI, pageI, buyerId, textToSearch, searchModeM, pType, pSortField);

    }

    @With(TokenAuthenticationAction.class)
    public Result getAccountJSON(Http.Request request) {

        int nbMaxI = -1;
        int pageI = 0;
        // If buyerId is absent or empty the placeholder "_" is what reaches the buyer access check
        // in getAccountResult.
        String buyerId = "_";
        String textToSearch = "_";
        Autocomplete.SearchMode searchModeM = Autocomplete.SearchMode.START_WITH;
        String pType = "_";
        String pSortField = "_";

        JsonNode json = request.body().asJson();

        if (json == null) return badRequest("Expecting Json data");

        if (json.get("buyerId") != null && !json.get("buyerId").asText().equals(""))
            buyerId = json.get("buyerId").asText();

        if (json.get("textToSearch") != null && !json.get("textToSearch").asText().equals(""))
            textToSearch = json.get("textToSearch").asText();

        // asInt returns 0 for text that is not a number, so {"nbMax": "abc"} becomes 0 rather than
        // an error.
        if (json.get("nbMax") != null)
            nbMaxI = json.get("nbMax").asInt();

        if (json.get("page") != null)
            pageI = json.get("page").asInt();

        if (json.get("searchMode") != null && !json.get("searchMode").asText().equals("")) {
            try {
                // An unrecognised mode is ignored on purpose, so the search falls back to
                // START_WITH instead of failing.
                searchModeM = Autocomplete.SearchMode.valueOf(json.get("searchMode").asText());
            } catch (IllegalArgumentException ignored) {
            }
        }

        if (json.get("type") != null && !json.get("type").asText().equals("")) {
            pType = json.get("type").asText();
        }
        if (json.get("sortField") != null && !json.get("sortField").asText().equals("")) {
            pSortField = json.get("sortField").asText();
        }

        return getAccountResult(request, nbMaxI, pageI, buyerId, textToSearch, searchModeM, pType, pSortField);

    }

    /**
     * Shared tail of both account searches. It checks that the buyer is set and that the user may
     * access it, then runs a count and a paged fetch. The answer is {"count": n, "items": [...]}.
     * count comes from countAccounts, which gets no page, size or sort, so it is the total for the
     * filter. With 45 matches and nbMax 20 a client would see count 45 and can work out three
     * pages.
     */
    private Result getAccountResult(Http.Request request, int nbMaxI, int pageI, String buyerId, String textToSearch, Autocomplete.SearchMode searchModeM, String pType, String pSortField) {
        IAccountService accountService;
        Iterable<Account> accounts;
        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        OBUser user = request.attrs().get(OBAttrs.USER);

        // Both an empty buyer and a refused buyer give 500 with no body; a "_" placeholder is not
        // empty and goes on to the access check.
        if (buyerId == null || buyerId.isEmpty())
            return Action.internalServerError();

        if (user.canAccessBuyer(buyerId)) {
            accountService = accountServiceFactory.create(hostContext);
            long count = accountService.countAccounts(buyerId, textToSearch, searchModeM, pType);
            accounts = accountService.getAccounts(buyerId, textToSearch, nbMaxI, pageI, searchModeM, pType, pSortField);

            ObjectNode resultJSON = Json.newObject();
            resultJSON.put("count", count);
            ArrayNode arrayNode = resultJSON.putArray("items");
            accounts.forEach(a -> arrayNode.add(Json.toJson(a)));

            return ok(resultJSON);
        }
        return Action.internalServerError();
    }

    @With(TokenAuthenticationAction.class)
    public Result getAccount(Http.Request request, String buyerId, String accountNumber, boolean isPersonalAccount) {
        if (buyerId == null || buyerId.isEmpty()) {
            return Action.badRequest("Missing parameter [buyerId]");
        }

        if (accountNumber == null || accountNumber.isEmpty()) {
            return Action.badRequest("Missing parameter [accountNumber]");
        }

        if (!request.attrs().get(OBAttrs.USER).canAccessBuyer(buyerId)) {
            return Action.internalServerError();
        }

        HostContext context = request.attrs().get(OBAttrs.OB_CONTEXT);
        AccountDAO accountDAO = accountDAOFactory.create(context);
        Account account;
        if (isPersonalAccount) {
            account = accountDAO.getPersonalAccountByAccountNumber(accountNumber, buyerId, true);
        } else {
            account = accountDAO.getAccountByAccountNumber(accountNumber, buyerId, true);
        }

        if (account != null) {
            return Action.ok(Json.toJson(account));
        }

        return Action.internalServerError("Can't find account number : " + accountNumber);

    }

    @With(TokenAuthenticationAction.class)
    public Result getAccountingConfiguration(Http.Request request) {
        try {
            GeneralAccountingConfiguration accountingConfiguration = accountingConfigurationServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).getConfig();
            if (accountingConfiguration != null)
                return Action.ok(Json.toJson(accountingConfiguration));
            return Action.ok();

        } catch (Exception e) {
            return Action.internalServerError("can't get accounting configuration");
        }
    }

    @SuppressWarnings("Duplicates")
    @With(TokenAuthenticationAction.class)
    public Result editAccountingConfiguration(Http.Request request) {
        GeneralAccountingConfiguration wsObject = Json.fromJson(request.body().asJson(), GeneralAccountingConfiguration.class);
        if (wsObject != null) {
            OBUser user = request.attrs().get(OBAttrs.USER);
            HostContext context = request.attrs().get(OBAttrs.OB_CONTEXT);
            IAccountingConfigurationService pAccountingConfigurationService = accountingConfigurationServiceFactory.create(context);
            GeneralAccountingConfiguration oldConf = pAccountingConfigurationService.getConfig();
            pAccountingConfigurationService.save(wsObject);

            if (oldConf == null) oldConf = pAccountingConfigurationService.getDefaultConfig();

            List<String> buyerIDtoUpdateDiscountRate = new ArrayList<>();
            IBuyerService buyerService = buyerServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
            Iterable<Buyer> buyers = buyerService.getAllBuyers();
            if (buyers != null) {
                for (Buyer b : buyers) {
                    // Only buyers whose settings match the old general config are moved to the new
                    // one and saved. A buyer with its own settings keeps them and is left out of
                    // the discount-rate update below.
                    if (oldConf.equalsWithBuyerConfig(b)) {
                        buyerIDtoUpdateDiscountRate.add(b.getIdString());
                        b.setAccountingConfiguration(wsObject);
                        buyerService.editBuyer(b);
                    }
                }
            }

            // Discount-rate generation on third parties is changed only when the
            // apply-discount-rate setting differs between old and new and at least one buyer
            // followed the change, and then only for those buyers.
            if (oldConf.getApplyDiscountRate() != wsObject.getApplyDiscountRate() && !buyerIDtoUpdateDiscountRate.isEmpty()) {
                IThirdPartService thirdPartService = thirdPartServiceFactory.create(context);
                thirdPartService.updateDiscountRateGeneration(buyerIDtoUpdateDiscountRate, wsObject.getApplyDiscountRate());
            }

            ILogService logService = logServiceFactory.create(context);
            IMessagesI18n translations = messagesI18nFactory.create(context);
            String message = translations.getMessage("log.message.accounting.change.configuration");
            // The id logged and returned is read from the saved object as a hex string after save,
            // so the response is the configuration's stored id.
            Log log = new Log(message, Log.ACTION.UPDATE, Log.TOPIC.ACCOUNTS, wsObject.getId().toHexString(), user.getLogin());
            logService.sendAddLog(log);
            return Action.ok(wsObject.getId().toHexString());
        }
        return Action.internalServerError("Problem during accounting configuration editing");
    }

    @With(TokenAuthenticationAction.class)
    public Result getCurrentBundle(Http.Request request) {
        JsonNode json = request.body().asJson();
        if (json == null) return badRequest("Expecting Json data");

        if (json.get("financial") == null) return badRequest("Missing parameter [financial]");

        if (json.get("ledger") == null) return badRequest("Missing parameter [ledger]");

        if (json.get("buyer") == null || "".equals(json.get("buyer").asText()))
            return badRequest("Missing parameter [buyer]");

        String pBuyerID = json.get("buyer").asText();
        FinancialPeriod pfinancial = Json.fromJson(json.get("financial"), FinancialPeriod.class);
        Ledger pledger = Json.fromJson(json.get("ledger"), Ledger.class);

        IBundleService bundleService = bundleServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
        return ok(Json.toJson(bundleService.getCurrentBundles(pBuyerID, pfinancial, pledger)));
    }

    @SuppressWarnings("Duplicates")
    @With(TokenAuthenticationAction.class)
    public Result getAllLedgerFromBuyer(Http.Request request, String buyerId) {
        // The DAO can return several equal ledgers, so they are deduplicated with isEqualsValues,
        // keeping the first of each group. With ledgers A, B, A' where A' has the same values as
        // A, the output is A, B. The check scans the kept list for each item, so the cost grows
        // with the square of the input size.
        if (buyerId != null && !buyerId.isEmpty()) {
            AccountEntryDAO pAccountEntryDAO = accountEntryDAOFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
            Iterable<Ledger> ledgers = pAccountEntryDAO.getAllLedgerExist(buyerId);
            List<Ledger> finalLedgers = new ArrayList<>();
            for (Ledger f : ledgers) {
                if (finalLedgers.stream().noneMatch(e -> e.isEqualsValues(f)))
                    finalLedgers.add(f);
            }

            return ok(Json.toJson(finalLedgers));
        }
        return internalServerError();
    }

    @SuppressWarnings("Duplicates")
    @With(TokenAuthenticationAction.class)
    public Result getAllFinancialPeriodFromBuyer(Http.Request request, String buyerId) {
        // Same first-occurrence deduplication as getAllLedgerFromBuyer, applied to financial
        // periods by value; a null or empty buyer id gives 500.
        if (buyerId != null && !buyerId.isEmpty()) {
            AccountEntryDAO pAccountEntryDAO = accountEntryDAOFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
            Iterable<FinancialPeriod> financials = pAccountEntryDAO.getAllFinancialPeriodExist(buyerId);
            List<FinancialPeriod> finalFinancials = new ArrayList<>();
            for (FinancialPeriod f : financials) {
                if (finalFinancials.stream().noneMatch(e -> e.isEqualsValues(f)))
                    finalFinancials.add(f);
            }

            return ok(Json.toJson(finalFinancials));
        }
        return internalServerError();
    }

    @With(TokenAuthenticationAction.class)
    public Result getBundles(Http.Request request) {
        FinancialPeriod pFinancialPeriod = null;
        Ledger pLedger = null;
        AccountEntryBundle.STATE state = AccountEntryBundle.STATE.EMPTY;
        JsonNode json = request.body().asJson();
        if (json == null)
            return badRequest("Expecting Json data");
        if (json.get("page") == null || "".equals(json.get("page").asText()))
            return badRequest("Missing parameter [page]");
        if (json.get("limit") == null || "".equals(json.get("limit").asText()))
            return badRequest("Missing parameter [limit]");
        if (json.get("buyer") == null || "".equals(json.get("buyer").asText()))
            return badRequest("Missing parameter [buyer]");

        if (json.get("financialPeriod") != null) pFinancialPeriod = Json.fromJson(json.get("financialPeriod"), FinancialPeriod.class);
        if (json.get("ledger") != null) pLedger = Json.fromJson(json.get("ledger"), Ledger.class);
        if (json.get("state") != null) state = Json.fromJson(json.get("state"), AccountEntryBundle.STATE.class);

        String pBuyerID = json.get("buyer").asText();
        String pLimit = json.get("limit").asText();
        String pPage = json.get("page").asText();
        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        IBundleService bundleService = bundleServiceFactory.create(hostContext);
        Iterable<AccountEntryBundle> bundles = bundleService.getBundles(hostContext, pBuyerID, pLimit, pPage, pFinancialPeriod, pLedger, state);

        return ok(Json.toJson(bundles));
    }


    @With(TokenAuthenticationAction.class)
    public Result exportBundle(Http.Request request) throws OBException {
        JsonNode json = request.body().asJson();
        if (json == null)
            return badRequest("Expecting Json data");
        if (json.get("bundle") == null || "".equals(json.get("bundle").toString()))
            return badRequest("Missing parameter [bundle]");
        if (json.get("nbStartPiece") == null || "".equals(json.get("nbStartPiece").toString()))
            return badRequest("Missing parameter [nbStartPiece]");

        AccountEntryBundle wsObject = Json.fromJson(json.get("bundle"), AccountEntryBundle.class);
        int nbStartPieceNumber = json.get("nbStartPiece").asInt();

        if (wsObject != null) {
            // A bundle in which no entry has its export flag set is refused with 500 before the
            // service is called.
            if (wsObject.getListAccountEntries().stream().noneMatch(AccountEntry::isExport))
                return internalServerError("Cannot export empty bundle");

            HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
            OBUser user = request.attrs().get(OBAttrs.USER);
            String sessionID = request.attrs().get(OBAttrs.SESSION_ID);

            IBundleService bundleService = bundleServiceFactory.create(hostContext);
            // The session id is passed along with the user; the service answers with an
            // ExportedBundle whose result state decides what happens next.
            ExportedBundle exportedBundle = bundleService.export(user, sessionID, wsObject, nbStartPieceNumber);

            if (exportedBundle != null) {
                // Only EXPORTED or NOT_EXPORTED lead to a response with content. A null result or
                // any other state falls through to the generic 500, and no document outputs are
                // sent.
                if (exportedBundle.getResult() == AccountEntryBundle.STATE.EXPORTED || exportedBundle.getResult() == AccountEntryBundle.STATE.NOT_EXPORTED) {
                    // send after export
                    AppInformationDAO appInformationDAO = appInformationDAOFactory.create(hostContext);
                    IDocumentOutputService documentOutputService = documentOutputServiceFactory.create(hostContext);
                    IManageOutputService manageOutputService = outputControllerFactory.create(hostContext);
                    // Walks every entry of the bundle as posted, not only those flagged for
                    // export. For each one it loads the linked document and sends the outputs
                    // configured for the AFTER_EXPORT usage.
                    for(AccountEntry accountEntry: wsObject.getListAccountEntries()) {
                        // The output list is fetched again for every entry inside the loop, so
                        // every document gets the configuration current at that moment.
                        List<StandardOutput> sendAfterExport = appInformationDAO.getAppInformation().getStandardOutputFromUsage(AppInformation.OUTPUT.AFTER_EXPORT);
                        DocumentBean documentBean = documentBeanDaoFactory.create(hostContext).getById(accountEntry.getDocumentBeanId());
                        // Entries whose document cannot be found are skipped without error; for
                        // the rest the outputs are first set up toward DOCUMENT_FINAL from the
                        // document's current state, and then sent.
                        if (documentBean != null) {
                            documentOutputService.initOutput(hostContext, documentBean, DocumentState.DOCUMENT_FINAL, documentBean.getState(), sendAfterExport);
                            manageOutputService.sendOutput(documentBean, user, false, false);
                        }
                    }

                    // File exports are sent as a download whose content type comes from the
                    // export. The BundleID header is exposed so the client can later report the
                    // outcome through setExportBundleStatus; other exports return the bundle as
                    // JSON.
                    if (exportedBundle instanceof ExportedBundleFile) {
                        ExportedBundleFile exportedBundleFile = (ExportedBundleFile) exportedBundle;

                        return ok(exportedBundleFile.getFile())
                                .as(exportedBundleFile.getContentType())
                                .withHeader("Content-disposition", "attachment; filename=" + exportedBundleFile.getFileName())
                                .withHeader("fileName", exportedBundleFile.getFileName())
                                .withHeader("Access-Control-Expose-Headers", "Content-disposition, Content-Length, fileName, Access-Control-Expose-Headers, BundleID, content-type")
                                .withHeader("BundleID", exportedBundleFile.getBundle().getIdString());
                    }
                    return ok(Json.toJson(exportedBundle.getBundle()));
                }
            }
            return Action.internalServerError("cannot export bundle");
        }
        return Action.internalServerError("Cannot parse bundle");

    }


    @With(TokenAuthenticationAction.class)
    public Result setExportBundleStatus(Http.Request request, OBObjectID pBundleID, String pStatus) {
        if (pStatus == null) return badRequest("status cannot be null");
        IBundleService bundleService = bundleServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));

        if (pStatus.equalsIgnoreCase("SUCCESS") && bundleService.exportBundleSuccess(request.attrs().get(OBAttrs.USER), pBundleID.getId())) {
            return Action.ok("Export success");
        }

        if (pStatus.equalsIgnoreCase("FAILED") && bundleService.exportBundleFailed(request.attrs().get(OBAttrs.USER), pBundleID.getId())) {
            // The failure acknowledgement is a JSON string while the success one is plain text. An
            // unknown status or a false from the service gives 500.
            return Action.ok(Json.toJson("export failed"));
        }

        return internalServerError("Impossible to change export status");

    }


    @With(TokenAuthenticationAction.class)
    public Result getExportTemplates(Http.Request request, String pType) {
        if (pType == null || "".equals(pType)) return badRequest("Missing correct parameter [pType]");

        IAccountingExportTemplateService accountingExportService = accountingExportServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));

        switch (pType) {
            case "AccountingExportTemplateTxtCSV":
                Iterable<AccountingExportTemplateTxtCSV> templates = accountingExportService.getByType(AccountingExportTemplateTxtCSV.class);
                return ok(Json.toJson(templates));

            case "AccountingExportTemplateSageOMC":
                Iterable<AccountingExportTemplateSageOMC> templatesOMC = accountingExportService.getByType(AccountingExportTemplateSageOMC.class);
                return ok(Json.toJson(templatesOMC));

            case "AccountingExportTemplateScript":
                Iterable<AccountingExportTemplateScript> templatesScript = accountingExportService.getByType(AccountingExportTemplateScript.class);
                return ok(Json.toJson(templatesScript));

            default:
                return ok(Json.toJson(accountingExportServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).getAll()));
        }
    }

    @With(TokenAuthenticationAction.class)
    public Result getAllExportTemplates(Http.Request request) {
        return ok(Json.toJson(accountingExportServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).getAll()));
    }


    @With(TokenAuthenticationAction.class)
    public CompletionStage<Result> getExportTemplateInformation(Http.Request request, String pID, String buyerID) {
        return accountingExportServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT))
                .getAdditionnalInformation(pID, buyerID)
                .thenApply(t -> t != null ? ok(Json.toJson(t)) : internalServerError());
    }

    @With(TokenAuthenticationAction.class)
    public Result getExportTemplateById(Http.Request request, String pID) throws IOException {
        return getExportTemplateByIdAndOutput(request, pID, false);
    }

    @With(TokenAuthenticationAction.class)
    public Result getExportTemplateByIdAndOutput(Http.Request request, String pID, boolean pOutputFile) throws IOException {
        IAccountingExportTemplateService accountingExportService = accountingExportServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
        AccountingExportTemplate template = accountingExportService.getByID(pID);

        if (template != null) {
            if(pOutputFile){
                File tempExport = OBFileUtil.createFileInTempFolder(template.getName(), ".caep");
                FileUtils.write(tempExport,Json.toJson(template).toString(), Charset.defaultCharset());
                return ok(tempExport)
                        .as("application/octet-stream")
                        .withHeader("Content-disposition", "attachment; filename=" + template.getName())
                        .withHeader("fileName", template.getName())
                        .withHeader("Access-Control-Expose-Headers", "Content-disposition, Content-Length, fileName, Access-Control-Expose-Headers, content-type");
            }else {
                return ok(Json.toJson(template));
            }
        }
        return internalServerError();
    }

    @With(TokenAuthenticationAction.class)
    public Result getNbUnexportedEntriesFromBuyer(Http.Request request, OBObjectID buyerID) {
        if (buyerID != null && buyerID.getObjectId() != null) {
            IAccountEntryService accountEntryService = accountEntryServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
            return ok(Long.toString(accountEntryService.getNbUnexportedEntriesByBuyer(buyerID.getObjectId())));
        }
        return internalServerError("Bad buyer id");
    }

    @With(TokenAuthenticationAction.class)
    public Result getNbUnexportedEntries(Http.Request request) {
        IAccountEntryService accountEntryService = accountEntryServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
        return ok(Json.toJson(accountEntryService.getNbUnexportedEntriesSortByBuyer()));
    }

    @SuppressWarnings("Duplicates")
    @With(TokenAuthenticationAction.class)
    public Result deleteExportTemplate(Http.Request request, String id) {
        OBUser user = request.attrs().get(OBAttrs.USER);
        HostContext context = request.attrs().get(OBAttrs.OB_CONTEXT);
        try {
            AccountingTemplateExportDAO dao = accountingTemplateExportDAOFactory.create(context);
            dao.delete(id);

            ILogService logService = logServiceFactory.create(context);
            IMessagesI18n translations = messagesI18nFactory.create(context);
            String message = translations.getMessage("log.message.accounting.delete.export.template");
            Log log = new Log(message, Log.ACTION.DELETE, Log.TOPIC.TEMPLATES, id, user.getLogin());
            logService.sendAddLog(log);
            return Action.ok("");
        } catch (Exception e) {
            return Action.internalServerError("can't delete export template: " + id);
        }
    }

    @SuppressWarnings("Duplicates")
    @With(TokenAuthenticationAction.class)
    public Result changeExportTemplateDefault(Http.Request request) {
        try {
            JsonNode json = request.body().asJson();

            if (json == null)
                return badRequest("Expecting Json data");

            if (json.get("id") == null || "".equals(json.get("id").asText()))
                return badRequest("Missing parameter [id]");

            String id = json.get("id").asText();

            AccountingTemplateExportDAO dao = accountingTemplateExportDAOFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
            if (dao.changeTemplateUsed(id)) {
                return ok(id);
            }
            return internalServerError("can't change default export template");
        } catch (Exception e) {
            return internalServerError("can't change default export template");
        }
    }

    @With(TokenAuthenticationAction.class)
    public Result getDefaultExportTemplate(Http.Request request) {
        AccountingExportTemplate templates = accountingExportServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).getDefaultExportTemplate();

        if (templates != null) {
            return ok(Json.toJson(templates));
        }
        return ok("");
    }

    @SuppressWarnings("Duplicates")
    @With(TokenAuthenticationAction.class)
    public Result importExportTemplate(Http.Request request) throws IOException {

        Http.MultipartFormData<Files.TemporaryFile> body = request.body().asMultipartFormData();
        if (body.getFiles() != null && body.getFiles().size() == 1) {
            if (body.getFiles() != null && !body.getFiles().isEmpty() && body.getFiles().get(0) != null && body.getFiles().get(0).getRef() != null) {

                // Read in the platform default charset, the same one
                // getExportTemplateByIdAndOutput used to write the file.
                String fileContent = FileUtils.readFileToString(body.getFiles().get(0).getRef().path().toFile(), Charset.defaultCharset());

                if (fileContent != null) {
                    OBUser user = request.attrs().get(OBAttrs.USER);
                    AccountingExportTemplate exportTemplate = Json.fromJson(Json.parse(fileContent), AccountingExportTemplate.class);
                    if (exportTemplate != null) {
                        // Clearing the id makes save store the template as a new record instead of
                        // overwriting the one it was exported from. Clearing the default flag
                        // keeps the current default template in place.
                        exportTemplate.setId(null);
                        exportTemplate.setTemplateDefault(false);
                        accountingExportServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).save(exportTemplate, null, user);
                        return ok(exportTemplate.getIdString());
                    }
                }

            }

            return internalServerError();
        }
        return badRequest("Should have caep file");


    }


    @SuppressWarnings("Duplicates")
    @With(TokenAuthenticationAction.class)
    public Result importImportTemplate(Http.Request request) throws IOException {

        Http.MultipartFormData<Files.TemporaryFile> body = request.body().asMultipartFormData();
        if (body.getFiles() != null && body.getFiles().size() == 1) {
            if (body.getFiles() != null && !body.getFiles().isEmpty() && body.getFiles().get(0) != null && body.getFiles().get(0).getRef() != null) {

                String fileContent = FileUtils.readFileToString(body.getFiles().get(0).getRef().path().toFile(), Charset.defaultCharset());

                if (fileContent != null) {
                    OBUser user = request.attrs().get(OBAttrs.USER);
                    AccountsTemplateImport importTemplate = Json.fromJson(Json.parse(fileContent), AccountsTemplateImport.class);
                    if (importTemplate != null) {
                        importTemplate.setId(null);
                        importTemplate.setTemplateDefault(false);
                        accountingImportTemplateServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).save(importTemplate, user);
                        return ok(importTemplate.getIdString());
                    }
                }

            }

            return internalServerError();
        }
        return badRequest("Should have caip file");

    }

    @With(TokenAuthenticationAction.class)
    public Result editExportTemplate(Http.Request request) {
        JsonNode json = request.body().asJson();
        if (json == null)
            return badRequest("Expecting Json data");
        if (json.get("templateExport") == null || json.get("templateExport").toString().isEmpty())
            return badRequest("Missing parameter [templateExport]");

        AccountingExportTemplate wsObject = Json.fromJson(json.get("templateExport"), AccountingExportTemplate.class);

        String[] buyerID = null;
        if (json.get("buyerIDs") != null && !json.get("buyerIDs").toString().isEmpty())
            buyerID = Json.fromJson(json.get("buyerIDs"), String[].class);
        OBUser user = request.attrs().get(OBAttrs.USER);
        accountingExportServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).save(wsObject, buyerID, user);
        return ok(wsObject.getIdString());
    }

    @With(TokenAuthenticationAction.class)
    public Result getEncodagesToExport(Http.Request request) {
        return ok(Json.toJson(Charset.availableCharsets()));
    }

    @SuppressWarnings("Duplicates")
    @With(TokenAuthenticationAction.class)
    public Result getVariablesToBind(Http.Request request) {
        List<ExportVariableModel> finalList = new ArrayList<>();
        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        try {
            ITemplateLoader templateLoader = templateLoaderFactory.create(hostContext);
            Iterable<Template> templates = templateLoader.getAllGenericAccountingTemplate();

            IDocumentTypeService documentTypeService = documentTypeServiceFactory.create(hostContext);
            for (Template template : templates) {
                DocumentType type = documentTypeService.getByID(template.getDocumentType());
                // Templates whose document type cannot be resolved add nothing, since the type
                // name is needed for the label.
                if (type != null) {
                    for (SimpleDocIndexExtractor extractor : template.getAllSimpleDocIndexExtractorWithoutArticles()) {
                        // Extractors are deduplicated by id across all templates, so an index
                        // shared by several templates appears once, labelled with the first type
                        // found. An extractor named Total on a type named Invoice gets the label
                        // "Total - Invoice".
                        if (extractor != null && extractor.getId() != null && finalList.stream().noneMatch(e -> e.getIdVariable().equals(extractor.getId()))) {
                            finalList.add(new ExportVariableModel(extractor.getId(), extractor.getDocIndexName() + " - " + type.getName(), extractor.getId(), ExportVariableModel.CONTEXT_VARIABLE.DOCUMENT));
                        }
                    }
                }
            }

            // buyers
            IBuyerService buyerService = buyerServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
            // Additional information comes from the single buyer returned by getOneBuyer and is
            // appended without deduplication, with the label used both as display text and as the
            // bind key.
            Buyer buyer = buyerService.getOneBuyer();
            if (buyer != null && buyer.getAdditionalInformations() != null) {
                for (AdditionalInformation additionalInformation : buyer.getAdditionalInformations()) {
                    finalList.add(new ExportVariableModel(additionalInformation.getId(), additionalInformation.getLabel(), additionalInformation.getLabel(), ExportVariableModel.CONTEXT_VARIABLE.BUYER));
                }
            }

            // entries
            GeneralAccountingConfiguration generalAccountingConfiguration = accountingConfigurationServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).getConfig();

            if (generalAccountingConfiguration != null && generalAccountingConfiguration.getAccountingTypeConfigs() != null) {
                generalAccountingConfiguration.getAccountingTypeConfigs().forEach(accountingTypeConfig -> {
                    if (accountingTypeConfig != null && accountingTypeConfig.getColumnsToDisplay() != null && accountingTypeConfig.getColumnsToDisplay().getColumnToDisplays() != null) {

                        accountingTypeConfig.getColumnsToDisplay().getColumnToDisplays()
                                .stream()
                                .filter(Objects::nonNull)
                                .filter(columnToDisplay -> !columnToDisplay.getIsSystem() && columnToDisplay.getKey() != null)
                                .forEach(col -> {
                                    // A column is added only if its key is not already a bind key
                                    // anywhere in the list, whatever the source, so a column key
                                    // equal to a buyer label is dropped.
                                    if (finalList.stream().noneMatch(f -> f.getIdToBind().equals(col.getKey())))
                                        finalList.add(new ExportVariableModel(col.getKey(), col.getTitle(), col.getKey(), ExportVariableModel.CONTEXT_VARIABLE.ENTRY));
                                });


                    }
                });

            }

            // Built-in variables: each uses its name as both id and bind key with an empty label,
            // and its context tag says which object (buyer, entry, ledger, account, analytic
            // breakdown and so on) supplies the value at export time. They are appended without a
            // duplicate check.
            finalList.add(new ExportVariableModel("BUYER_VARIABLE", "", "BUYER_VARIABLE", ExportVariableModel.CONTEXT_VARIABLE.BUYER));
            finalList.add(new ExportVariableModel("THIRDPART_VARIABLE", "", "THIRDPART_VARIABLE", ExportVariableModel.CONTEXT_VARIABLE.THIRDPART));
            finalList.add(new ExportVariableModel("EXPORT_DATE_VARIABLE", "", "EXPORT_DATE_VARIABLE", ExportVariableModel.CONTEXT_VARIABLE.BUNDLE));
            finalList.add(new ExportVariableModel("ENTRY_DATE_VARIABLE", "", "ENTRY_DATE_VARIABLE", ExportVariableModel.CONTEXT_VARIABLE.ENTRY));
            finalList.add(new ExportVariableModel("DEBIT_VARIABLE", "", "DEBIT_VARIABLE", ExportVariableModel.CONTEXT_VARIABLE.ENTRY));
            finalList.add(new ExportVariableModel("CREDIT_VARIABLE", "", "CREDIT_VARIABLE", ExportVariableModel.CONTEXT_VARIABLE.ENTRY));
            finalList.add(new ExportVariableModel("VAT_RATE_VARIABLE", "", "VAT_RATE_VARIABLE", ExportVariableModel.CONTEXT_VARIABLE.ENTRY));
            finalList.add(new ExportVariableModel("DEBIT_OR_CREDIT_VARIABLE", "", "DEBIT_OR_CREDIT_VARIABLE", ExportVariableModel.CONTEXT_VARIABLE.ENTRY));
            finalList.add(new ExportVariableModel("PIECE_NUMBER_ENTRY_VARIABLE", "", "PIECE_NUMBER_ENTRY_VARIABLE", ExportVariableModel.CONTEXT_VARIABLE.ENTRY));
            finalList.add(new ExportVariableModel("LABEL_VARIABLE", "", "LABEL_VARIABLE", ExportVariableModel.CONTEXT_VARIABLE.ENTRY));
            finalList.add(new ExportVariableModel("ACCOUNT_VARIABLE", "", "ACCOUNT_VARIABLE", ExportVariableModel.CONTEXT_VARIABLE.ENTRY));
            finalList.add(new ExportVariableModel("DOCUMENT_PERSONAL_ACCOUNT_NUMBER", "", "DOCUMENT_PERSONAL_ACCOUNT_NUMBER", ExportVariableModel.CONTEXT_VARIABLE.ENTRY));
            finalList.add(new ExportVariableModel("DOCUMENT_GENERAL_ACCOUNT_NUMBER", "", "DOCUMENT_GENERAL_ACCOUNT_NUMBER", ExportVariableModel.CONTEXT_VARIABLE.ENTRY));
            finalList.add(new ExportVariableModel("PERSONALACCOUNT_OR_ACCOUNT_VARIABLE", "", "PERSONALACCOUNT_OR_ACCOUNT_VARIABLE", ExportVariableModel.CONTEXT_VARIABLE.ENTRY));
            finalList.add(new ExportVariableModel("PERSONAL_ACCOUNT_VARIABLE", "", "PERSONAL_ACCOUNT_VARIABLE", ExportVariableModel.CONTEXT_VARIABLE.ENTRY));
            finalList.add(new ExportVariableModel("LABEL_DEBIT_CREDIT_VARIABLE", "", "LABEL_DEBIT_CREDIT_VARIABLE", ExportVariableModel.CONTEXT_VARIABLE.ENTRY));
            finalList.add(new ExportVariableModel("ID_DMS_VARIABLE", "", "ID_DMS_VARIABLE", ExportVariableModel.CONTEXT_VARIABLE.DOCUMENT));
            finalList.add(new ExportVariableModel("ID_DOCUMENT", "", "ID_DOCUMENT", ExportVariableModel.CONTEXT_VARIABLE.DOCUMENT));
            finalList.add(new ExportVariableModel("FINANCIAL_PERIOD_STARTDATE", "", "FINANCIAL_PERIOD_STARTDATE", ExportVariableModel.CONTEXT_VARIABLE.FINANCIALPERIOD));
            finalList.add(new ExportVariableModel("FINANCIAL_PERIOD_ENDDATE", "", "FINANCIAL_PERIOD_ENDDATE", ExportVariableModel.CONTEXT_VARIABLE.FINANCIALPERIOD));
            finalList.add(new ExportVariableModel("LEDGER_NAME", "", "LEDGER_NAME", ExportVariableModel.CONTEXT_VARIABLE.LEDGER));
            finalList.add(new ExportVariableModel("LEDGER_CODE", "", "LEDGER_CODE", ExportVariableModel.CONTEXT_VARIABLE.LEDGER));
            finalList.add(new ExportVariableModel("LEDGER_TYPE", "", "LEDGER_TYPE", ExportVariableModel.CONTEXT_VARIABLE.LEDGER));
            finalList.add(new ExportVariableModel("ACCOUNT_NUMBER", "", "ACCOUNT_NUMBER", ExportVariableModel.CONTEXT_VARIABLE.ACCOUNT));
            finalList.add(new ExportVariableModel("ACCOUNT_LABEL", "", "ACCOUNT_LABEL", ExportVariableModel.CONTEXT_VARIABLE.ACCOUNT));
            finalList.add(new ExportVariableModel("ACCOUNT_ADDITIONAL_INFORMATION", "", "ACCOUNT_ADDITIONAL_INFORMATION", ExportVariableModel.CONTEXT_VARIABLE.ACCOUNT));
            finalList.add(new ExportVariableModel("PERSONAL_ACCOUNT_NUMBER", "", "PERSONAL_ACCOUNT_NUMBER", ExportVariableModel.CONTEXT_VARIABLE.ACCOUNT));
            finalList.add(new ExportVariableModel("ANALYTIC_AMOUNT", "", "ANALYTIC_AMOUNT", ExportVariableModel.CONTEXT_VARIABLE.ANALYTICALBREAKDOWN));
            finalList.add(new ExportVariableModel("ANALYTIC_PERCENT", "", "ANALYTIC_PERCENT", ExportVariableModel.CONTEXT_VARIABLE.ANALYTICALBREAKDOWN));
            finalList.add(new ExportVariableModel("ANALYTIC_PLAN_CODE", "", "ANALYTIC_PLAN_CODE", ExportVariableModel.CONTEXT_VARIABLE.ANALYTICALBREAKDOWN));
            finalList.add(new ExportVariableModel("ANALYTIC_PLAN_NAME", "", "ANALYTIC_PLAN_NAME", ExportVariableModel.CONTEXT_VARIABLE.ANALYTICALBREAKDOWN));
            finalList.add(new ExportVariableModel("ANALYTIC_SECTION_CODE", "", "ANALYTIC_SECTION_CODE", ExportVariableModel.CONTEXT_VARIABLE.ANALYTICALBREAKDOWN));
            finalList.add(new ExportVariableModel("ANALYTIC_SECTION_NAME", "", "ANALYTIC_SECTION_NAME", ExportVariableModel.CONTEXT_VARIABLE.ANALYTICALBREAKDOWN));
            finalList.add(new ExportVariableModel("DOCUMENT_TYPE", "", "DOCUMENT_TYPE", ExportVariableModel.CONTEXT_VARIABLE.DOCUMENT));
            finalList.add(new ExportVariableModel("LINE_NUMBER_IN_ENTRY", "", "LINE_NUMBER_IN_ENTRY", ExportVariableModel.CONTEXT_VARIABLE.ENTRY));
        } catch (Exception e) {
            logger.error(hostContext, "Error on loading variable to bind to export AE.", e);
            return internalServerError();
        }


        return Action.ok(Json.toJson(finalList));
    }

    @With(TokenAuthenticationAction.class)
    public Result getLabelVariables(Http.Request request, String pLedgerTypeID) {
        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);

        return ok(Json.toJson(accountServiceFactory.create(hostContext).getLabelVariables(pLedgerTypeID)));
    }

    @SuppressWarnings("Duplicates")
    @With(TokenAuthenticationAction.class)
    public Result getColumnVariables(Http.Request request, String pDocTypeID) {
        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        return ok(Json.toJson(accountServiceFactory.create(hostContext).getColumnVariables(pDocTypeID)));

    }


    @SuppressWarnings("Duplicates")
    @With(TokenAuthenticationAction.class)
    public Result generateAccountEntry(Http.Request request) {
        JsonNode json = request.body().asJson();
        if (json == null)
            return badRequest("Expecting Json data");
        // As in editAccounts, the toString check catches only a missing key; a present but empty
        // value passes.
        if (json.get("idDocument") == null || json.get("idDocument").toString().isEmpty())
            return badRequest("Missing parameter [idDocument]");
        if (json.get("templateAEParts") == null || json.get("templateAEParts").toString().isEmpty())
            return badRequest("Missing parameter [templateAEParts]");

        FlatDocumentIndexes flatDoc = null;


        if (json.get("infos") != null && !json.get("infos").toString().isEmpty()) {
            AIndexInfo[] tabInfos = Json.fromJson(json.get("infos"), AIndexInfo[].class);
            flatDoc = new FlatDocumentIndexes(Lists.newArrayList(tabInfos));
        }

        String idDocument = json.get("idDocument").textValue();
        TemplateAEPart[] templateAEParts = Json.fromJson(json.get("templateAEParts"), TemplateAEPart[].class);
        String thirdPartID = json.get("thirdPartID") != null && !json.get("thirdPartID").toString().isEmpty() ? json.get("thirdPartID").textValue() : null;
        String buyerID = json.get("buyerID") != null && !json.get("buyerID").toString().isEmpty() ? json.get("buyerID").textValue() : null;
        String parentTemplateID = json.get("parentTemplateID") != null && !json.get("parentTemplateID").toString().isEmpty() ? json.get("parentTemplateID").textValue() : null;
        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        OBUser user = request.attrs().get(OBAttrs.USER);
        IAccountEntryBuilderService accountEntryService = accountEntryBuilderServiceFactory.create(hostContext);
        if (templateAEParts != null) {
            // build gathers every input into one AEBuilderParams, which generateAccountEntry then
            // uses. A null parts array, for instance from a JSON null, skips both calls. Both that
            // case and a null result give 200 with an empty body, not an error.
            AEBuilderParams aeBuilderParams = accountEntryService.build(idDocument, flatDoc, buyerID, thirdPartID, parentTemplateID, Lists.newArrayList(templateAEParts), user);
            List<AccountEntry> accountEntry = accountEntryService.generateAccountEntry(aeBuilderParams);
            if (accountEntry != null)
                return Action.ok(Json.toJson(accountEntry));
        }
        return Action.ok("");

    }


    @SuppressWarnings("Duplicates")
    @With(TokenAuthenticationAction.class)
    public Result getLabelFromFormat(Http.Request request) {
        JsonNode json = request.body().asJson();
        if (json == null)
            return badRequest("Expecting Json data");
        if (json.get("idDocument") == null || json.get("idDocument").toString().isEmpty())
            return badRequest("Missing parameter [idDocument]");
        if (json.get("parentTemplateID") == null || json.get("parentTemplateID").toString().isEmpty())
            return badRequest("Missing parameter [parentTemplateID]");
        if (json.get("ledger") == null || json.get("ledger").toString().isEmpty())
            return badRequest("Missing parameter [ledger]");

        String idDocument = json.get("idDocument").textValue();
        String parentTemplateID = json.get("parentTemplateID").textValue();
        Ledger ledger = Json.fromJson(json.get("ledger"), Ledger.class);

        String buyerID = json.get("buyerID") != null && !json.get("buyerID").toString().isEmpty() ? json.get("buyerID").textValue() : null;
        String thirdPartID = json.get("thirdPartID") != null && !json.get("thirdPartID").toString().isEmpty() ? json.get("thirdPartID").textValue() : null;
        String currentIndexID = json.get("currentIndexID") != null && !json.get("currentIndexID").toString().isEmpty() ? json.get("currentIndexID").textValue() : null;
        int currentIndexIDUnit = json.get("currentIndexIDUnit") != null && !json.get("currentIndexIDUnit").toString().isEmpty() ? json.get("currentIndexIDUnit").asInt() : 1;
        boolean isDiscountRateGeneration = json.get("isDiscountRateGeneration") != null && !json.get("isDiscountRateGeneration").toString().isEmpty() && json.get("isDiscountRateGeneration").asBoolean();

        FlatDocumentIndexes flatDoc = null;

        if (json.get("infos") != null && !json.get("infos").toString().isEmpty()) {
            AIndexInfo[] tabInfos = Json.fromJson(json.get("infos"), AIndexInfo[].class);
            flatDoc = new FlatDocumentIndexes(Lists.newArrayList(tabInfos));
        }
        OBUser user = request.attrs().get(OBAttrs.USER);
        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        IAccountEntryBuilderService accountEntryBuilderService = accountEntryBuilderServiceFactory.create(hostContext);
        // Template parts are passed as null because only the label format is evaluated, not whole
        // entries; a null label is answered with 200 and an empty body.
        AEBuilderParams aeBuilderParams = accountEntryBuilderService.build(idDocument, flatDoc, buyerID, thirdPartID, parentTemplateID, null, user);
        String label = accountEntryBuilderService.getLabelFromFormat(aeBuilderParams, ledger, currentIndexID, currentIndexIDUnit, isDiscountRateGeneration);
        if (label != null) {
            return Action.ok(label);
        }
        return Action.ok("");

    }

    @SuppressWarnings("Duplicates")
    @With(TokenAuthenticationAction.class)
    public Result autoApplyAnalyticalBreakDown(Http.Request request) {
        JsonNode json = request.body().asJson();
        if (json == null) return badRequest("Expecting Json data");

        if (json.get("accountEntryLine") == null || json.get("accountEntryLine").toString().isEmpty())
            return badRequest("Missing parameter [accountEntryLine]");

        FlatDocumentIndexes flatDoc = null;

        if (json.get("infos") != null && !json.get("infos").toString().isEmpty()) {
            AIndexInfo[] tabInfos = Json.fromJson(json.get("infos"), AIndexInfo[].class);
            flatDoc = new FlatDocumentIndexes(Lists.newArrayList(tabInfos));
        }

        AccountEntryLine accountEntryLine = Json.fromJson(json.get("accountEntryLine"), AccountEntryLine.class);

        String thirdPartID = json.get("thirdPartID") != null && !json.get("thirdPartID").toString().isEmpty() ? json.get("thirdPartID").textValue() : null;
        String buyerID = json.get("buyerID") != null && !json.get("buyerID").toString().isEmpty() ? json.get("buyerID").textValue() : null;
        String parentTemplateID = json.get("parentTemplateID") != null && !json.get("parentTemplateID").toString().isEmpty() ? json.get("parentTemplateID").textValue() : null;
        String idDocument = json.get("idDocument") != null && !json.get("idDocument").toString().isEmpty() ? json.get("idDocument").textValue() : null;

        // Checked after parsing because a JSON null value passes the presence check but binds to
        // null; this answers 400 before any builder is created.
        if (accountEntryLine == null)
            return badRequest("cannot ventilate null account entry line");

        OBUser user = request.attrs().get(OBAttrs.USER);
        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        IAccountEntryBuilderService accountEntryBuilderService = accountEntryBuilderServiceFactory.create(hostContext);
        AEBuilderParams aeBuilderParams = accountEntryBuilderService.build(idDocument, flatDoc, buyerID, thirdPartID, parentTemplateID, null, user);
        accountEntryBuilderService.autoApplyAnalyticalBreakdown(aeBuilderParams, accountEntryLine);

        return Action.ok(Json.toJson(accountEntryLine));

    }

    @SuppressWarnings("Duplicates")
    @With(TokenAuthenticationAction.class)
    public Result getAccountAdditionalInformationID(Http.Request request) {
        return Action.ok(Json.toJson(accountServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).getAccountAdditionalInformationID()));
    }

    @With(TokenAuthenticationAction.class)
    public Result analyzeFECFile(Http.Request request) throws OBAlreadyProcessingException {

        Http.MultipartFormData<Files.TemporaryFile> body = request.body().asMultipartFormData();
        if (body.getFiles() != null && body.getFiles().size() == 1) {

            Map<String, String[]> params = body.asFormUrlEncoded();
            if (params == null || !params.containsKey(BUYER_FORM_KEY) || params.get(BUYER_FORM_KEY) == null)
                return badRequest("Missing [buyer] parameter");

            String buyerID = params.get(BUYER_FORM_KEY)[0];

            // Guards against a null first value in the buyer array; an empty string is still
            // accepted.
            if (buyerID == null)
                return badRequest("Invalid Buyer ID");

            boolean overrideTemplate = params.containsKey("overrideTemplate") && params.get("overrideTemplate") != null && params.get("overrideTemplate").length > 0 && (params.get("overrideTemplate")[0].equals("1") || params.get("overrideTemplate")[0].equalsIgnoreCase(Boolean.toString(Boolean.TRUE)));

            for (Http.MultipartFormData.FilePart<Files.TemporaryFile> filePart : body.getFiles()) {
                if (filePart.getRef() != null) {
                    // only the base name of the uploaded file is kept
                    File newName = new File(filePart.getRef().path().getParent().toFile(), FilenameUtils.getName(filePart.getFilename()));
                    // The replace flag overwrites an earlier file of the same name in that folder
                    // instead of failing.
                    filePart.getRef().copyTo(newName, true);
                    ITemplateAEBuilderService accountRefGenerator = templateAEBuilderServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT));
                    accountRefGenerator.sendAnalyseFECFile(newName, buyerID, overrideTemplate, request.attrs().get(OBAttrs.USER), request.attrs().get(OBAttrs.SESSION_ID));
                }
            }

            return Action.ok();
        }
        return badRequest("Should have one file in request");
    }



    @With(TokenAuthenticationAction.class)
    public Result importAccount(Http.Request request) throws IOException, OBException {
        File importFile = null;
        boolean deleteAccountsBeforeImport = false;
        AccountsTemplateImportTxtCSV.TXT_IMPORT_TYPE importType = null;

        HostContext context = request.attrs().get(OBAttrs.OB_CONTEXT);
        OBUser user = request.attrs().get(OBAttrs.USER);
        String sessionID = request.attrs().get(OBAttrs.SESSION_ID);

        Http.MultipartFormData<Files.TemporaryFile> body = request.body().asMultipartFormData();
        // For a multipart body this gives the non-file form fields, each key mapped to its array
        // of values; only the first value of each is used below.
        Map<String, String[]> params = body.asFormUrlEncoded();
        if (params == null) return badRequest("Missing parameters");
        if (!params.containsKey(BUYER_FORM_KEY) || params.get(BUYER_FORM_KEY) == null || params.get(BUYER_FORM_KEY)[0] == null)
            return badRequest("Missing [buyer] parameter");
        if (!params.containsKey("importTemplate") || params.get("importTemplate") == null || params.get("importTemplate")[0] == null)
            return badRequest("Missing [importTemplate] parameter");

        if (body.getFiles() != null && !body.getFiles().isEmpty()) {

            Http.MultipartFormData.FilePart<Files.TemporaryFile> filePart = body.getFiles().get(0);

            String fullFileName = filePart.getFilename();
            // The client's extension is kept but not its name. With domain "demo" and upload
            // "plan.csv", the temp file gets prefix "demo_importAccount" and suffix ".csv"; a name
            // with no extension gives the suffix "." alone.
            String extension = "." + FilenameUtils.getExtension(fullFileName);
            String fileName = context.getDomain() + "_importAccount";
            importFile = OBFileUtil.createFileInTempFolder(fileName, extension);
            filePart.getRef().copyTo(importFile, true);
        }

        String buyerID = params.get(BUYER_FORM_KEY)[0];
        String importTemplateID = params.get("importTemplate")[0];
        // Only "true", in any letter case, or "1" turn on deletion of the existing accounts before
        // import; any other value leaves it false.
        if (params.containsKey("deleteAccountsBeforeImport") && params.get("deleteAccountsBeforeImport") != null && params.get("deleteAccountsBeforeImport")[0] != null)
            deleteAccountsBeforeImport = params.get("deleteAccountsBeforeImport")[0].equalsIgnoreCase("true") || params.get("deleteAccountsBeforeImport")[0].equalsIgnoreCase("1");
        // valueOf throws IllegalArgumentException for a name that is not a TXT_IMPORT_TYPE
        // constant. When the field is absent the type stays null.
        if (params.containsKey("importType") && params.get("importType") != null && params.get("importType")[0] != null)
            importType = AccountsTemplateImportTxtCSV.TXT_IMPORT_TYPE.valueOf(params.get("importType")[0]);


        IAccountingImportService importService = accountingImportServiceFactory.create(context);
        importService.startImportAccounts(user, sessionID, buyerID, importTemplateID, importFile, deleteAccountsBeforeImport, importType);
        return Action.ok();
    }
}
