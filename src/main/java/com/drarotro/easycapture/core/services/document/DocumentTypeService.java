/*
 * Manages the document types of one host: reads and saves go straight to a DocumentTypeDao, and
 * each save or deletion writes an application log whose text is a translated message followed by
 * the type's name. Deletion does not happen during the call. sendDelete builds an ordered list of
 * steps: one for each document that refers to the type, and a last one that removes the type's
 * templates and the type itself. It then hands that list to TypeDeletion, which runs it in the
 * background.
 */
package com.drarotro.easycapture.core.services.document;

import com.drarotro.common.utils.ProgressionIndicator;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDaoFactory;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.exceptions.OBAlreadyProcessingException;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.logs.ILogServiceFactory;
import com.drarotro.easycapture.core.services.template.TemplateDao;
import com.drarotro.easycapture.core.services.translation.IMessagesI18nFactory;
import com.drarotro.easycapture.core.template.DocumentType;
import com.drarotro.easycapture.core.template.DocumentTypeDao;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.List;

public class DocumentTypeService implements IDocumentTypeService {
    private final HostContext hostContext;
    private final DocumentTypeDao dao;
    private final DocumentBeanDao documentBeanDao;
    private final ILogServiceFactory logServiceFactory;
    private final IMessagesI18nFactory messagesFactory;

    @Inject
    public DocumentTypeService(@Assisted HostContext pHostContext, DocumentBeanDaoFactory pDocumentBeanDaoFactory,
                               ILogServiceFactory pLogServiceFactory, IMessagesI18nFactory pMessagesFactory) {
        hostContext = pHostContext;
        dao = new DocumentTypeDao(pHostContext);
        documentBeanDao = pDocumentBeanDaoFactory.create(pHostContext);
        logServiceFactory = pLogServiceFactory;
        messagesFactory = pMessagesFactory;
    }

    @Override
    public Iterable<DocumentType> getAll() {
        return dao.getAll();
    }

    @Override
    public DocumentType getByID(String pDocumentTypeID) {
        return dao.getById(pDocumentTypeID);
    }

    @Override
    public void save(DocumentType pDocumentType, OBUser pUser) {
        // The id is read before dao.save, while a null id still marks a type never stored, and it
        // picks both the message key and the ADD or UPDATE action.
        boolean added = pDocumentType.getId() == null;
        dao.save(pDocumentType);
        log(added ? "log.message.documentType.add" : "log.message.documentType.update", added ? Log.ACTION.ADD : Log.ACTION.UPDATE, pDocumentType, pUser);
    }

    @Override
    public void sendDelete(String pDocumentTypeID, OBUser pUser, String pSessionID) throws OBAlreadyProcessingException {
        DocumentType documentType = dao.getById(pDocumentTypeID);
        // An unknown id starts nothing and throws nothing.
        if (documentType == null) {
            return;
        }
        List<Runnable> steps = new ArrayList<>();
        // Documents are looked up now, when the steps are built, and each step clears the type of
        // one of them and stores it with saveWithoutRpage.
        for (DocumentBean bean : documentBeanDao.find(Filters.eq("documentType", pDocumentTypeID))) {
            steps.add(() -> {
                bean.setDocumentType(null);
                documentBeanDao.saveWithoutRpage(bean);
            });
        }
        // Added last, so it runs after every document has lost the type; the templates go before
        // the type itself.
        steps.add(() -> {
            new TemplateDao(hostContext).deleteMany(Filters.eq("documentType", pDocumentTypeID));
            dao.delete(documentType.getId());
            log("log.message.documentType.delete", Log.ACTION.DELETE, documentType, pUser);
        });
        // The token joins session and login, so the progress is reported to that user's session; a
        // DocType deletion already running on the same host domain makes this throw
        // OBAlreadyProcessingException.
        TypeDeletion.send(hostContext, ProgressionIndicator.TYPE.DocType, pDocumentTypeID,
                ProgressionIndicator.generateTokenUserID(pSessionID, pUser.getLogin()), steps);
    }

    private void log(String pKey, Log.ACTION pAction, DocumentType pDocumentType, OBUser pUser) {
        logServiceFactory.create(hostContext).sendAddLog(new Log(messagesFactory.create(hostContext).getMessage(pKey) + " " + pDocumentType.getName(),
                pAction, Log.TOPIC.APPLICATION, pDocumentType.getIdString(), pUser.getLogin()));
    }
}
