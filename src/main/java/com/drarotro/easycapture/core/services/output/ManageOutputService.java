/*
 * Sends captured documents to their configured outputs: a local folder, an FTP or SFTP server, or
 * the DMS. getOutputMethods offers DMS only when a DMS configuration is stored, and canValidate
 * checks each after-validation output against that list and its own settings. sendOutput runs the
 * private send once per pending output, keeps the failed ones as the new pending list, saves the
 * document and may then remove it. Each send rereads AppInformation to rename files through its
 * forbidden-character processing.
 */
package com.drarotro.easycapture.core.services.output;

import com.drarotro.common.services.ftp.IFTPService;
import com.drarotro.common.services.ftp.IFTPServiceFactoryFactory;
import com.drarotro.common.services.ftp.OBFTPException;
import com.drarotro.common.utils.OBLogger;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.bean.DMSConfigDAOFactory;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDaoFactory;
import com.drarotro.easycapture.core.dao.general.AppInformationDAOFactory;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.general.AppInformation;
import com.drarotro.easycapture.core.model.output.ForbiddenCharProcess;
import com.drarotro.easycapture.core.model.output.StandardOutput;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.dms.IDMSServiceFactory;
import com.drarotro.easycapture.core.services.document.IDocumentBeanServiceFactory;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

public class ManageOutputService implements IManageOutputService {
    private static final OBLogger LOGGER = new OBLogger(ManageOutputService.class);

    private final HostContext hostContext;
    private final AppInformationDAOFactory appInformationDAOFactory;
    private final DMSConfigDAOFactory dmsConfigDAOFactory;
    private final DocumentBeanDaoFactory documentBeanDaoFactory;
    private final IDocumentBeanServiceFactory documentBeanServiceFactory;
    private final IDMSServiceFactory dmsServiceFactory;
    private final IFTPServiceFactoryFactory ftpServiceFactoryFactory;

    @Inject
    public ManageOutputService(@Assisted HostContext pHostContext, AppInformationDAOFactory pAppInformationDAOFactory, DMSConfigDAOFactory pDMSConfigDAOFactory,
                               DocumentBeanDaoFactory pDocumentBeanDaoFactory, IDocumentBeanServiceFactory pDocumentBeanServiceFactory,
                               IDMSServiceFactory pDMSServiceFactory, IFTPServiceFactoryFactory pFTPServiceFactoryFactory) {
        dmsServiceFactory = pDMSServiceFactory;
        ftpServiceFactoryFactory = pFTPServiceFactoryFactory;
        hostContext = pHostContext;
        appInformationDAOFactory = pAppInformationDAOFactory;
        dmsConfigDAOFactory = pDMSConfigDAOFactory;
        documentBeanDaoFactory = pDocumentBeanDaoFactory;
        documentBeanServiceFactory = pDocumentBeanServiceFactory;
    }

    @Override
    public List<OutputMethod> getOutputMethods() {
        // Reads the stored DMS configuration on each call; the remaining methods keep their enum
        // order.
        boolean dms = dmsConfigDAOFactory.create(hostContext).getOne() != null;
        return Arrays.stream(OutputMethod.values()).filter(m -> dms || m != OutputMethod.DMS).collect(Collectors.toList());
    }

    @Override
    public boolean canValidate() {
        AppInformation appInformation = appInformationDAOFactory.create(hostContext).getAppInformation();
        if (appInformation == null) {
            // With no application information there are no after-validation outputs to check.
            return true;
        }
        List<String> methods = getOutputMethods().stream().map(Enum::name).collect(Collectors.toList());
        // An empty list passes. FOLDER needs an existing writable target, since canWrite is false
        // for a missing path even though send would create it; any method whose name contains
        // "FTP" needs FTP options.
        return appInformation.getStandardOutputFromUsage(AppInformation.OUTPUT.AFTER_VALIDATION).stream().allMatch(o -> methods.contains(o.getOutputMethod())
                && (!OutputMethod.FOLDER.name().equals(o.getOutputMethod()) || o.getTarget() != null && new File(o.getTarget()).canWrite())
                && (!o.getOutputMethod().contains("FTP") || o.getFtpOption() != null));
    }

    /** Sends the document to its pending outputs; pAsync sends in the background, pRemoveAfter deletes the document once all are sent. */
    @Override
    public void sendOutput(DocumentBean pDocument, OBUser pUser, boolean pAsync, boolean pRemoveAfter) {
        Runnable send = () -> {
            List<StandardOutput> failed = new ArrayList<>();
            // Each pending output gets one attempt; a failure does not stop the others.
            for (StandardOutput output : pDocument.getDocumentOutputs().getPendingOutputs()) {
                if (!send(pDocument, output)) {
                    failed.add(output);
                }
            }
            // Successful outputs leave the pending list, so a later call retries only the failed
            // ones.
            pDocument.getDocumentOutputs().setPendingOutputs(failed);
            documentBeanDaoFactory.create(hostContext).saveWithoutRpage(pDocument);
            // Removal happens only when nothing failed, so a document is never removed while
            // outputs are still pending.
            if (pRemoveAfter && failed.isEmpty()) {
                documentBeanServiceFactory.create(hostContext).remove(pDocument.getIdString(), false);
            }
        };
        if (pAsync) {
            // In the background nothing reaches the caller; run in place, an exception propagates
            // to it.
            CompletableFuture.runAsync(send);
        } else {
            send.run();
        }
    }

    /** Copies the document's files into a FOLDER output's target, puts them on an FTP or SFTP output's folder, or sends the document to the DMS. */
    private boolean send(DocumentBean pDocument, StandardOutput pOutput) {
        AppInformation appInformation = appInformationDAOFactory.create(hostContext).getAppInformation();
        ForbiddenCharProcess names = appInformation == null ? new ForbiddenCharProcess() : appInformation.getForbiddenCharProcess();
        if (OutputMethod.DMS.name().equals(pOutput.getOutputMethod())) {
            // The DMS receives the whole document under its processed file name; the file folder
            // is not read.
            return dmsServiceFactory.create(hostContext).sendDocument(pDocument, names.process(pDocument.getFileName()));
        }
        // listFiles returns null for a missing folder, which the loop treats as no files, so the
        // output counts as sent.
        File[] files = new File(new File(hostContext.getDataFolder(), "documents"), pDocument.getIdString()).listFiles();
        IFTPService ftp = null;
        try {
            if (OutputMethod.FOLDER.name().equals(pOutput.getOutputMethod())) {
                // Every method other than DMS and FOLDER takes the FTP branch; forceMkdir creates
                // the folder target and its parents.
                FileUtils.forceMkdir(new File(pOutput.getTarget()));
            } else {
                ftp = ftpServiceFactoryFactory.create(hostContext).create(pOutput.getFtpOption());
                ftp.openConnexion();
            }
            for (File file : files == null ? new File[0] : files) {
                if (ftp == null) {
                    FileUtils.copyFile(file, new File(pOutput.getTarget(), names.process(file.getName())));
                } else if (!ftp.send(file, names.process(file.getName()))) {
                    // The first refused file fails the whole output; files already sent stay
                    // there.
                    return false;
                }
            }
            return true;
        } catch (IOException | OBFTPException | RuntimeException e) {
            LOGGER.warn(hostContext, "Can not send document " + pDocument.getIdString() + " to " + pOutput.getOutputMethod(), e);
            return false;
        } finally {
            // Runs on every exit, including the early false return, so an opened connection is
            // always closed.
            if (ftp != null) {
                ftp.closeConnexion();
            }
        }
    }
}
