/*
 * Builds the application's Guice bindings. configure loops over FACTORIES, passes each type to
 * factoryModule and installs the module it returns, so one implementation that cannot be found
 * stops the whole injector from being created. factoryModule reads each factory's create methods
 * by reflection and maps every interface they return to a class found by name. configure then
 * binds the capture actor reference through its provider and creates two eager singletons. The
 * nested JacksonRegistration keeps no state: its constructor only changes the ObjectMapper it is
 * given.
 */
import akka.actor.typed.ActorRef;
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
import controllers.serializer.UpdateIndexMessageDeserializer;

import javax.inject.Inject;
import java.lang.reflect.Method;

/**
 * Guice wiring: the factories (assisted inject), the capture actor system, the start-up class and the Jackson registration.
 */
public class Module extends AbstractModule {

    /**
     * Each creates what its create(...) returns: a class, or for an interface IXxx the class Xxx of the same package.
     */
    private static final Class<?>[] FACTORIES = {
            com.drarotro.common.services.ftp.IFTPServiceFactoryFactory.class,
            com.drarotro.common.services.ftp.ISFTPServiceFactory.class,
            com.drarotro.easycapture.core.dao.accounting.AccountDAOFactory.class,
            com.drarotro.easycapture.core.dao.accounting.AccountEntryBundleDAOFactory.class,
            com.drarotro.easycapture.core.dao.accounting.AccountEntryDAOFactory.class,
            com.drarotro.easycapture.core.dao.accounting.AccountTemplateImportDAOFactory.class,
            com.drarotro.easycapture.core.dao.accounting.AccountingTemplateExportDAOFactory.class,
            com.drarotro.easycapture.core.dao.bean.DMSConfigDAOFactory.class,
            com.drarotro.easycapture.core.dao.bean.DocumentBeanDaoFactory.class,
            com.drarotro.easycapture.core.dao.general.AppInformationDAOFactory.class,
            com.drarotro.easycapture.core.dao.user.GroupDAOFactory.class,
            com.drarotro.easycapture.core.dao.user.UserDAOFactory.class,
            com.drarotro.easycapture.core.services.accounting.IAccountEntryBuilderServiceFactory.class,
            com.drarotro.easycapture.core.services.accounting.IAccountEntryServiceFactory.class,
            com.drarotro.easycapture.core.services.accounting.IAccountServiceFactory.class,
            com.drarotro.easycapture.core.services.accounting.IAccountingConfigurationServiceFactory.class,
            com.drarotro.easycapture.core.services.accounting.IAnalyticalBreakDownServiceFactory.class,
            com.drarotro.easycapture.core.services.accounting.ILedgerTypeServiceFactory.class,
            com.drarotro.easycapture.core.services.accounting.aimport.IAccountingImportServiceFactory.class,
            com.drarotro.easycapture.core.services.accounting.aimport.IAccountingImportTemplateServiceFactory.class,
            com.drarotro.easycapture.core.services.accounting.bundle.IBundleServiceFactory.class,
            com.drarotro.easycapture.core.services.accounting.exporter.IAccountingExportTemplateServiceFactory.class,
            com.drarotro.easycapture.core.services.accounting.templatebuilder.ITemplateAEBuilderServiceFactory.class,
            com.drarotro.easycapture.core.services.configuration.IHostConfigurationServiceFactory.class,
            com.drarotro.easycapture.core.services.connectors.IConnectorServiceFactory.class,
            com.drarotro.easycapture.core.services.corporate.IBuyerServiceFactory.class,
            com.drarotro.easycapture.core.services.corporate.IThirdPartServiceFactory.class,
            com.drarotro.easycapture.core.services.corporate.IThirdPartTypeServiceFactory.class,
            com.drarotro.easycapture.core.services.db.IDBServiceFactory.class,
            com.drarotro.easycapture.core.services.dms.IDMSServiceFactory.class,
            com.drarotro.easycapture.core.services.document.IDocumentBeanServiceFactory.class,
            com.drarotro.easycapture.core.services.document.IDocumentOutputServiceFactory.class,
            com.drarotro.easycapture.core.services.document.IDocumentServiceFactory.class,
            com.drarotro.easycapture.core.services.document.IDocumentTypeServiceFactory.class,
            com.drarotro.easycapture.core.services.document.importexport.IDocumentTypeImportExportServiceFactory.class,
            com.drarotro.easycapture.core.services.general.IAppInformationServiceFactory.class,
            com.drarotro.easycapture.core.services.input.dms.IDMSAbsorptionServiceFactory.class,
            com.drarotro.easycapture.core.services.keyword.ITemplateKeywordServiceFactory.class,
            com.drarotro.easycapture.core.services.license.ILicenceServiceFactory.class,
            com.drarotro.easycapture.core.services.logs.ILogServiceFactory.class,
            com.drarotro.easycapture.core.services.output.IManageOutputServiceFactory.class,
            com.drarotro.easycapture.core.services.scripting.IScriptServiceFactory.class,
            com.drarotro.easycapture.core.services.template.IAssociatedTemplateServiceFactory.class,
            com.drarotro.easycapture.core.services.template.IThirdPartTemplateServiceFactory.class,
            com.drarotro.easycapture.core.services.template.ITypeIndexModelServiceFactory.class,
            com.drarotro.easycapture.core.services.template.transcod.ITranscodValueServiceFactory.class,
            com.drarotro.easycapture.core.services.translation.IMessagesI18nFactory.class,
            com.drarotro.easycapture.core.services.user.IOBAPIKeyServiceFactory.class,
            com.drarotro.easycapture.core.services.user.IUserServiceFactory.class,
            com.drarotro.easycapture.core.template.ITemplateLoaderFactory.class
    };

    /**
     * Runs once while the injector is built, and every FACTORIES entry gets its own installed
     * module.
     */
    @Override
    protected void configure() {
        for (Class<?> factory : FACTORIES) {
            install(factoryModule(factory));
        }
        // The anonymous TypeLiteral subclass keeps the generic argument, so injection points
        // asking for ActorRef<OBCommand> match this binding. Singleton scope means the provider
        // runs once, on the first request, and every client then shares that same reference.
        bind(new TypeLiteral<ActorRef<OBCommand>>() {
        }).toProvider(CaptureActorSystemProvider.class).in(Singleton.class);
        // Eager, so the deserializer is registered while the injector starts, before any request
        // body is read; a lazy binding would run only when something asked for
        // JacksonRegistration.
        bind(JacksonRegistration.class).asEagerSingleton();
        // OBGlobal is also built during injector start-up rather than on first use.
        bind(OBGlobal.class).asEagerSingleton();
    }

    /**
     * Raw types let builder.implement accept reflected Class values whose generic types are
     * unknown at compile time.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static com.google.inject.Module factoryModule(Class pFactory) {
        FactoryModuleBuilder builder = new FactoryModuleBuilder();
        // getMethods returns public methods, inherited ones included, so a create declared on a
        // parent interface is mapped too.
        for (Method method : pFactory.getMethods()) {
            Class created = method.getReturnType();
            // Only methods named create that return an interface get an explicit mapping. A create
            // that returns a class is left to FactoryModuleBuilder, which then builds that class
            // itself.
            if (method.getName().equals("create") && created.isInterface()) {
                try {
                    // Only the first character of the name is dropped, whatever it is, and
                    // Class.forName loads and initializes the class. For example,
                    // IFTPServiceFactoryFactory.create returns IFTPServiceFactory, so
                    // com.drarotro.common.services.ftp.FTPServiceFactory is bound, and create's
                    // HostContext argument fills its @Assisted parameter.
                    builder.implement(created, Class.forName(created.getPackageName() + "." + created.getSimpleName().substring(1)));
                } catch (ClassNotFoundException e) {
                    // Throwing here aborts configure, so a missing class shows up when the
                    // injector is created rather than at the first create call.
                    throw new IllegalStateException("No implementation of " + created, e);
                }
            }
        }
        // Ties the collected mappings to pFactory. Arguments of create fill the @Assisted
        // constructor parameters and the injector supplies the rest.
        return builder.build(pFactory);
    }

    /**
     * Reads IndexUpdateMessage through UpdateIndexMessageDeserializer on Play's ObjectMapper.
     */
    public static class JacksonRegistration {
        @Inject
        public JacksonRegistration(ObjectMapper pMapper) {
            // registerModule changes the injected mapper instance itself, so all code sharing that
            // instance decodes IndexUpdateMessage through this deserializer.
            pMapper.registerModule(new SimpleModule().addDeserializer(IndexUpdateMessage.class, new UpdateIndexMessageDeserializer(IndexUpdateMessage.class)));
        }
    }
}
