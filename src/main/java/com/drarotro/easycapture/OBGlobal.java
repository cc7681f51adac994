/*
 * Runs once at application start: it clears capture temp files, records whether the JVM is 64-bit
 * in the shared OBContextManager, sets a Java2D colour-management property, schedules the daily
 * licence, birthday and trash jobs on the capture actor, and then repairs document state for every
 * host context. For each context, input refresh is sent to the actor before checkDocuments runs in
 * this thread. Every scheduled callback loops over all contexts from the context manager. A stop
 * hook registered at the end sends a log purge per host and clears the temp files again.
 */
package com.drarotro.easycapture;

import akka.actor.typed.ActorRef;

import com.drarotro.common.utils.file.OBFileUtil;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.context.OBContextManager;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.actors.context.input.RefreshInputCommand;
import com.drarotro.easycapture.core.actors.heavytask.HeavyTaskPriority;
import com.drarotro.easycapture.core.actors.heavytask.interpret.command.InterpretDocumentCommand;
import com.drarotro.easycapture.core.actors.scheduled.ScheduledID;
import com.drarotro.easycapture.core.actors.scheduled.command.RepeatScheduledCommand;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDaoFactory;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.services.document.IDocumentBeanService;
import com.drarotro.easycapture.core.services.document.IDocumentBeanServiceFactory;
import com.drarotro.easycapture.core.services.license.ILicenceService;
import com.drarotro.easycapture.core.services.license.ILicenceServiceFactory;
import com.drarotro.easycapture.core.services.logs.ILogService;
import com.drarotro.easycapture.core.services.logs.ILogServiceFactory;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.CompletableFuture;

import javax.inject.Inject;

import play.Logger;
import play.inject.ApplicationLifecycle;

public class OBGlobal {
    private final DocumentBeanDaoFactory documentBeanDaoFactory;
    private final IDocumentBeanServiceFactory documentBeanServiceFactory;
    private final OBContextManager contextManager;
    private final ILicenceServiceFactory licencesFactory;
    private final ActorRef<OBCommand> captureActorSystem;

    private final static Logger.ALogger logger = Logger.of(OBGlobal.class);

    @Inject
    public OBGlobal(ApplicationLifecycle pLifecycle, final ILogServiceFactory logServiceFactory, DocumentBeanDaoFactory pDocumentBeanDaoFactory, IDocumentBeanServiceFactory documentBeanServiceFactory,
                    final OBContextManager pOBContextManager, final ILicenceServiceFactory pILicenceServiceFactory, final ActorRef<OBCommand> captureActorSystem) {
        documentBeanDaoFactory = pDocumentBeanDaoFactory;
        contextManager = pOBContextManager;
        licencesFactory = pILicenceServiceFactory;
        this.captureActorSystem = captureActorSystem;
        this.documentBeanServiceFactory = documentBeanServiceFactory;
        logger.debug("On Start");
        // Temp files are cleared before any context is touched, so runners and document restarts
        // below begin with an empty capture temp area.
        OBFileUtil.removeCaptureTemp();
        //init global
        checkJVMCompatibility();
        initJava();
        startRunners();
        // The contexts read here are the ones the stop hook later uses for the log purge, so
        // contexts added after startup are not purged by it.
        final Iterable<HostContext> hostContexts = contextManager.getAllContext();
        hostContexts.forEach((h) -> {
            //start Input
            this.captureActorSystem.tell(new RefreshInputCommand(h));
            //Check docs
            checkDocuments(h);
        });

        // The hook completes immediately with a finished future, so Play does not wait on any
        // asynchronous work while shutting down.
        pLifecycle.addStopHook(() -> {
            hostContexts.forEach((h) -> logServiceFactory.create(h).sendPurgeLogService());
            logger.debug("Delete temp files");
            OBFileUtil.removeCaptureTemp();
            logger.debug("On Stop");
            return CompletableFuture.completedFuture(null);
        });
    }

    private void checkJVMCompatibility() {
        // The property holds "32" or "64" on JVMs that set it; when it is absent, equalsIgnoreCase
        // receives null and the flag is false.
        final String jvmModel = System.getProperty("sun.arch.data.model");
        contextManager.setJvm64("64".equalsIgnoreCase(jvmModel));
    }

    private void initJava() {
        // Selects the KCMS colour management module for Java2D, and it must be set before Java2D
        // first loads its colour management.
        System.setProperty("sun.java2d.cmm", "sun.java2d.cmm.kcms.KcmsServiceProvider");
    }

    /**
     * Launch runners.
     */
    private void startRunners() {
        // Computes the delay to the next 00:00:42 local time; for example at 22:30:00 the calendar
        // becomes 00:00:42 of the next day, a delay of 5,442,000 ms, logged as 90 minutes by
        // integer division.
        final Calendar date = new GregorianCalendar();

        final long today = date.getTimeInMillis();
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 42);
        date.set(Calendar.MILLISECOND, 0);
        // The date is moved forward only after the time fields are reset, so the target is always
        // the following day, even when the method runs between 00:00:00 and 00:00:42.
        date.add(Calendar.DATE, 1);
        final long tomorrowMidnight = date.getTimeInMillis();

        logger.info("Scheduler trigger in : " + (tomorrowMidnight - today) / 60000 + " minutes");

        captureActorSystem.tell(new RepeatScheduledCommand(null, ScheduledID.CHECK_BIRHTDATE, Duration.ofMillis(tomorrowMidnight - today), Duration.ofDays(1), this::handleOnBirthDate));
        captureActorSystem.tell(new RepeatScheduledCommand(null, ScheduledID.DELETE_WASTED_DOCUMENTS_IN_TRASH, Duration.ofMillis(tomorrowMidnight - today), Duration.ofDays(1), this::handleDeleteWasteDocumentsInTrash));
        // Licence checks begin with no delay and then repeat daily, unlike the two jobs above,
        // which wait for the next 00:00:42.
        captureActorSystem.tell(new RepeatScheduledCommand(null, ScheduledID.CHECK_LICENCES, Duration.ZERO, Duration.ofDays(1), this::handleCheckLicences));

        // The birthday and trash jobs are also run once synchronously here, because their
        // scheduled first run only happens after the delay computed above.
        handleOnBirthDate();
        handleDeleteWasteDocumentsInTrash();
    }

    private void handleDeleteWasteDocumentsInTrash() {
        if (contextManager != null) {
            contextManager.getAllContext().forEach((c) -> documentBeanServiceFactory.create(c).deleteWastedDocumentsInTrash());
        }
    }

    private void handleCheckLicences() {
        if(contextManager != null) {
            // This per-context call has no try block, so an exception from one context ends the
            // loop and later contexts are skipped until the next daily run.
            contextManager.getAllContext().forEach(this::handleCheckLicences);
        }
    }

    private void handleCheckLicences(final HostContext pContext) {
        if(licencesFactory != null) {
            ILicenceService licenceService = licencesFactory.create(pContext);
            licenceService.checkLicences();
        }
    }

    private void handleOnBirthDate() {
        if (contextManager != null) {
            contextManager.getAllContext().forEach(this::handleOnBirthDate);
        }
    }

    /**
     * Any exception is caught and logged per context, so one failing host does not stop the
     * remaining contexts in the loop of the overload above.
     */
    private void handleOnBirthDate(final HostContext pContext) {
        if(licencesFactory != null) {
            try {
                ILicenceService licenceService = licencesFactory.create(pContext);
                licenceService.resetLicenceOnBirthDate();
            } catch (Exception e) {
                logger.error("Can not get Licenses Information", e);
            }
        }
    }

    private void checkDocuments(final HostContext pHostContext) {
        // Unlocking runs before restartDocumentReinterpretation, which sets its own lock and
        // system editor on each document it resends for interpretation.
        unlockDocuments(pHostContext);
        restartDocumentReinterpretation(pHostContext);
        putInvalideDocumentStateInError(pHostContext);
    }

    private void putInvalideDocumentStateInError(final HostContext pHostContext) {
        //Update Invalid State
        DocumentBeanDao documentBeanDao = documentBeanDaoFactory.create(pHostContext);
        // The DAO returns how many documents it changed, and that count is only logged.
        final int docPutInError = documentBeanDao.pushInvalidDocumentStateInError();

        logger.info("Documents put in error because of invalid state:" + docPutInError);
    }

    private void unlockDocuments(final HostContext pHostContext) {
        logger.info("Unlock documents");
        final int unlocked = documentBeanDaoFactory.create(pHostContext).unlockDocuments();

        logger.info("Documents Unlocked : " + unlocked);
    }

    /**
     * Documents with a buyer are locked under the SYSTEM_CAPTURE_SERVER identity, saved, and sent
     * back to the actor for interpretation; documents without a buyer are moved to WORKFLOW_DONE
     * instead. The two lists only supply the counts logged at the end, and a null result from the
     * DAO skips the loop and logs nothing.
     */
    private void restartDocumentReinterpretation(final HostContext pHostContext) {
        logger.info("Restart documents in reinterpretation");
        final ArrayList<String> reinterpretation = new ArrayList<>();
        final ArrayList<String> resetStatus = new ArrayList<>();

        DocumentBeanDao documentBeanDao = documentBeanDaoFactory.create(pHostContext);
        final Iterable<DocumentBean> beanIterable = documentBeanDao.getDocumentOnReinterpretation();

        if (beanIterable != null) {
            beanIterable.forEach((bean) -> {
                final Buyer buyer = bean.getBuyer();
                if (buyer != null) {
                    bean.setLocked(true);
                    bean.setUserEditingID("SYSTEM_CAPTURE_SERVER");
                    bean.setUserEditingIDUser(null);
                    bean.setUserEditingName("SYSTEM_CAPTURE_SERVER");

                    documentBeanDao.saveWithoutRpage(bean);

                    // The document is saved as locked before the command is sent, so the actor
                    // receives a bean whose lock is already persisted.
                    captureActorSystem.tell(new InterpretDocumentCommand(pHostContext, HeavyTaskPriority.NORMAL, null, bean, true, true));

                    reinterpretation.add(bean.getIdString());
                } else {
                    bean.changeState(DocumentState.WORKFLOW_DONE);
                    documentBeanDao.save(bean);
                    resetStatus.add(bean.getIdString());
                }
            });
            logger.info("Document reInterpretation Restart : " + reinterpretation.size());
            logger.info("Document reInterpretation reset Status : " + resetStatus.size());
        }
    }
}
