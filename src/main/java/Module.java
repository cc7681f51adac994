import com.drarotro.easycapture.OBGlobal;
import com.drarotro.easycapture.core.actors.CaptureActorSystemProvider;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.business.document.builder.updatemessage.IndexUpdateMessage;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import akka.actor.typed.ActorRef;
import controllers.serializer.UpdateIndexMessageDeserializer;

import javax.inject.Inject;

/**
 * Guice wiring: the factories (assisted inject), the capture actor system, the start-up class and the Jackson registration.
 */
public class Module extends AbstractModule {

    @Override
    protected void configure() {
        install(new FactoryModuleBuilder().implement(com.drarotro.common.services.ftp.IFTPServiceFactory.class, com.drarotro.common.services.ftp.FTPServiceFactory.class).build(com.drarotro.common.services.ftp.IFTPServiceFactoryFactory.class));
        install(new FactoryModuleBuilder().implement(com.drarotro.common.services.ftp.ISFTPService.class, com.drarotro.common.services.ftp.SFTPService.class).build(com.drarotro.common.services.ftp.ISFTPServiceFactory.class));
        install(new FactoryModuleBuilder().build(com.drarotro.easycapture.core.dao.accounting.AccountDAOFactory.class));
        install(new FactoryModuleBuilder().build(com.drarotro.easycapture.core.dao.accounting.AccountEntryBundleDAOFactory.class));
        install(new FactoryModuleBuilder().build(com.drarotro.easycapture.core.dao.accounting.AccountEntryDAOFactory.class));
        install(new FactoryModuleBuilder().build(com.drarotro.easycapture.core.dao.accounting.AccountTemplateImportDAOFactory.class));
        install(new FactoryModuleBuilder().build(com.drarotro.easycapture.core.dao.accounting.AccountingTemplateExportDAOFactory.class));
        install(new FactoryModuleBuilder().build(com.drarotro.easycapture.core.dao.bean.DMSConfigDAOFactory.class));
        install(new FactoryModuleBuilder().build(com.drarotro.easycapture.core.dao.bean.DocumentBeanDaoFactory.class));
        install(new FactoryModuleBuilder().build(com.drarotro.easycapture.core.dao.general.AppInformationDAOFactory.class));
        install(new FactoryModuleBuilder().build(com.drarotro.easycapture.core.dao.user.GroupDAOFactory.class));
        install(new FactoryModuleBuilder().build(com.drarotro.easycapture.core.dao.user.UserDAOFactory.class));
        install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.accounting.IAccountEntryBuilderService.class, com.drarotro.easycapture.core.services.accounting.AccountEntryBuilderService.class).build(com.drarotro.easycapture.core.services.accounting.IAccountEntryBuilderServiceFactory.class));
        install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.accounting.IAccountEntryService.class, com.drarotro.easycapture.core.services.accounting.AccountEntryService.class).build(com.drarotro.easycapture.core.services.accounting.IAccountEntryServiceFactory.class));
        install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.accounting.IAccountService.class, com.drarotro.easycapture.core.services.accounting.AccountService.class).build(com.drarotro.easycapture.core.services.accounting.IAccountServiceFactory.class));
        install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.accounting.IAccountingConfigurationService.class, com.drarotro.easycapture.core.services.accounting.AccountingConfigurationService.class).build(com.drarotro.easycapture.core.services.accounting.IAccountingConfigurationServiceFactory.class));
        install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.accounting.IAnalyticalBreakDownService.class, com.drarotro.easycapture.core.services.accounting.AnalyticalBreakDownService.class).build(com.drarotro.easycapture.core.services.accounting.IAnalyticalBreakDownServiceFactory.class));
        install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.accounting.ILedgerTypeService.class, com.drarotro.easycapture.core.services.accounting.LedgerTypeService.class).build(com.drarotro.easycapture.core.services.accounting.ILedgerTypeServiceFactory.class));
        install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.accounting.aimport.IAccountingImportService.class, com.drarotro.easycapture.core.services.accounting.aimport.AccountingImportService.class).build(com.drarotro.easycapture.core.services.accounting.aimport.IAccountingImportServiceFactory.class));
        install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.accounting.aimport.IAccountingImportTemplateService.class, com.drarotro.easycapture.core.services.accounting.aimport.AccountingImportTemplateService.class).build(com.drarotro.easycapture.core.services.accounting.aimport.IAccountingImportTemplateServiceFactory.class));
        install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.accounting.bundle.IBundleService.class, com.drarotro.easycapture.core.services.accounting.bundle.BundleService.class).build(com.drarotro.easycapture.core.services.accounting.bundle.IBundleServiceFactory.class));
        install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.accounting.exporter.IAccountingExportTemplateService.class, com.drarotro.easycapture.core.services.accounting.exporter.AccountingExportTemplateService.class).build(com.drarotro.easycapture.core.services.accounting.exporter.IAccountingExportTemplateServiceFactory.class));
        install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.accounting.templatebuilder.ITemplateAEBuilderService.class, com.drarotro.easycapture.core.services.accounting.templatebuilder.TemplateAEBuilderService.class).build(com.drarotro.easycapture.core.services.accounting.templatebuilder.ITemplateAEBuilderServiceFactory.class));
        install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.configuration.IHostConfigurationService.class, com.drarotro.easycapture.core.services.configuration.HostConfigurationService.class).build(com.drarotro.easycapture.core.services.configuration.IHostConfigurationServiceFactory.class));
        install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.connectors.IConnectorService.class, com.drarotro.easycapture.core.services.connectors.ConnectorService.class).build(com.drarotro.easycapture.core.services.connectors.IConnectorServiceFactory.class));
        install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.corporate.IBuyerService.class, com.drarotro.easycapture.core.services.corporate.BuyerService.class).build(com.drarotro.easycapture.core.services.corporate.IBuyerServiceFactory.class));
        install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.corporate.IThirdPartService.class, com.drarotro.easycapture.core.services.corporate.ThirdPartService.class).build(com.drarotro.easycapture.core.services.corporate.IThirdPartServiceFactory.class));
        install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.corporate.IThirdPartTypeService.class, com.drarotro.easycapture.core.services.corporate.ThirdPartTypeService.class).build(com.drarotro.easycapture.core.services.corporate.IThirdPartTypeServiceFactory.class));
        install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.db.IDbService.class, com.drarotro.easycapture.core.services.db.DbService.class).build(com.drarotro.easycapture.core.services.db.IDBServiceFactory.class));
        install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.dms.IDMSService.class, com.drarotro.easycapture.core.services.dms.DMSService.class).build(com.drarotro.easycapture.core.services.dms.IDMSServiceFactory.class));
        install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.document.IDocumentBeanService.class, com.drarotro.easycapture.core.services.document.DocumentBeanService.class).build(com.drarotro.easycapture.core.services.document.IDocumentBeanServiceFactory.class));
        install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.document.IDocumentOutputService.class, com.drarotro.easycapture.core.services.document.DocumentOutputService.class).build(com.drarotro.easycapture.core.services.document.IDocumentOutputServiceFactory.class));
        install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.document.IDocumentService.class, com.drarotro.easycapture.core.services.document.DocumentService.class).build(com.drarotro.easycapture.core.services.document.IDocumentServiceFactory.class));
        install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.document.IDocumentTypeService.class, com.drarotro.easycapture.core.services.document.DocumentTypeService.class).build(com.drarotro.easycapture.core.services.document.IDocumentTypeServiceFactory.class));
        install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.document.importexport.IDocumentTypeImportExportService.class, com.drarotro.easycapture.core.services.document.importexport.DocumentTypeImportExportService.class).build(com.drarotro.easycapture.core.services.document.importexport.IDocumentTypeImportExportServiceFactory.class));
        install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.general.IAppInformationService.class, com.drarotro.easycapture.core.services.general.AppInformationService.class).build(com.drarotro.easycapture.core.services.general.IAppInformationServiceFactory.class));
        install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.input.dms.IDMSAbsorptionService.class, com.drarotro.easycapture.core.services.input.dms.DMSAbsorptionService.class).build(com.drarotro.easycapture.core.services.input.dms.IDMSAbsorptionServiceFactory.class));
        install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.keyword.ITemplateKeywordService.class, com.drarotro.easycapture.core.services.keyword.TemplateKeywordService.class).build(com.drarotro.easycapture.core.services.keyword.ITemplateKeywordServiceFactory.class));
        install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.license.ILicenceService.class, com.drarotro.easycapture.core.services.license.LicenceService.class).build(com.drarotro.easycapture.core.services.license.ILicenceServiceFactory.class));
        install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.logs.ILogService.class, com.drarotro.easycapture.core.services.logs.LogService.class).build(com.drarotro.easycapture.core.services.logs.ILogServiceFactory.class));
        install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.output.IManageOutputService.class, com.drarotro.easycapture.core.services.output.ManageOutputService.class).build(com.drarotro.easycapture.core.services.output.IManageOutputServiceFactory.class));
        install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.scripting.IScriptService.class, com.drarotro.easycapture.core.services.scripting.ScriptService.class).build(com.drarotro.easycapture.core.services.scripting.IScriptServiceFactory.class));
        install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.template.IAssociatedTemplateService.class, com.drarotro.easycapture.core.services.template.AssociatedTemplateService.class).build(com.drarotro.easycapture.core.services.template.IAssociatedTemplateServiceFactory.class));
        install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.template.IThirdPartTemplateService.class, com.drarotro.easycapture.core.services.template.ThirdPartTemplateService.class).build(com.drarotro.easycapture.core.services.template.IThirdPartTemplateServiceFactory.class));
        install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.template.ITypeIndexModelService.class, com.drarotro.easycapture.core.services.template.TypeIndexModelService.class).build(com.drarotro.easycapture.core.services.template.ITypeIndexModelServiceFactory.class));
        install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.template.transcod.ITranscodValueService.class, com.drarotro.easycapture.core.services.template.transcod.TranscodValueService.class).build(com.drarotro.easycapture.core.services.template.transcod.ITranscodValueServiceFactory.class));
        install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.translation.IMessagesI18n.class, com.drarotro.easycapture.core.services.translation.MessagesI18n.class).build(com.drarotro.easycapture.core.services.translation.IMessagesI18nFactory.class));
        install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.user.IOBAPIKeyService.class, com.drarotro.easycapture.core.services.user.OBAPIKeyService.class).build(com.drarotro.easycapture.core.services.user.IOBAPIKeyServiceFactory.class));
        install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.services.user.IUserService.class, com.drarotro.easycapture.core.services.user.UserService.class).build(com.drarotro.easycapture.core.services.user.IUserServiceFactory.class));
        install(new FactoryModuleBuilder().implement(com.drarotro.easycapture.core.template.ITemplateLoader.class, com.drarotro.easycapture.core.template.TemplateLoader.class).build(com.drarotro.easycapture.core.template.ITemplateLoaderFactory.class));
        bind(new TypeLiteral<ActorRef<OBCommand>>() {
        }).toProvider(CaptureActorSystemProvider.class).in(Singleton.class);
        bind(JacksonRegistration.class).asEagerSingleton();
        bind(OBGlobal.class).asEagerSingleton();
    }

    /**
     * Reads IndexUpdateMessage through UpdateIndexMessageDeserializer on Play's ObjectMapper.
     */
    public static class JacksonRegistration {
        @Inject
        public JacksonRegistration(ObjectMapper pMapper) {
            pMapper.registerModule(new SimpleModule().addDeserializer(IndexUpdateMessage.class, new UpdateIndexMessageDeserializer(IndexUpdateMessage.class)));
        }
    }
}
