/*
 * Trashes, restores and deletes a host's stored documents. Each document is a database record plus
 * a folder named by its id under the host data folder's "documents" directory. Trashing only flags
 * the record and stamps the time, while erasing removes both the record and the folder.
 * deleteDocument, flushTrash and the retention purge erase each document and then log it with the
 * acting login; remove with pToTrash false erases without logging.
 */
package com.drarotro.easycapture.core.services.document;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDaoFactory;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.logs.ILogServiceFactory;
import com.drarotro.easycapture.core.services.translation.IMessagesI18nFactory;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Filters;
import org.apache.commons.io.FileUtils;
import org.bson.conversions.Bson;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DocumentBeanService implements IDocumentBeanService {
    /**
     * Login written to the logs for deletions made by the retention purge rather than by a user.
     */
    private static final String SYSTEM = "SYSTEM_CAPTURE_SERVER";
    /**
     * Config key read by deleteWastedDocumentsInTrash; when absent the retention is 30 days.
     */
    private static final String RETENTION_DAYS = "easycapture.trash.retentionDays";

    private final HostContext hostContext;
    private final DocumentBeanDao dao;
    private final ILogServiceFactory logServiceFactory;
    private final IMessagesI18nFactory messagesFactory;

    @Inject
    public DocumentBeanService(@Assisted HostContext pHostContext, DocumentBeanDaoFactory pDocumentBeanDaoFactory,
                               ILogServiceFactory pLogServiceFactory, IMessagesI18nFactory pMessagesFactory) {
        hostContext = pHostContext;
        // One DAO per service, bound to this host and shared by every method.
        dao = pDocumentBeanDaoFactory.create(pHostContext);
        logServiceFactory = pLogServiceFactory;
        messagesFactory = pMessagesFactory;
    }

    @Override
    public DocumentBean getDocById(String pDocId) {
        return dao.getById(pDocId);
    }

    @Override
    public void remove(String pDocId, boolean pToTrash) {
        DocumentBean bean = dao.getById(pDocId);
        // An unknown id is ignored, so calling remove twice does nothing the second time.
        if (bean == null) {
            return;
        }
        if (pToTrash) {
            bean.setInTrash(true);
            // This timestamp is what deleteWastedDocumentsInTrash compares against its retention
            // limit.
            bean.setTrashDate(System.currentTimeMillis());
            bean.setLocked(false);
            dao.saveWithoutRpage(bean);
        } else {
            erase(bean);
        }
    }

    @Override
    public void deleteDocument(String pDocId, OBUser pUser) {
        DocumentBean bean = dao.getById(pDocId);
        // Only a document already in the trash can be deleted here; any other id is skipped
        // without a log entry.
        if (bean != null && bean.isInTrash()) {
            erase(bean);
            log("log.message.document.delete", Log.ACTION.DELETE, bean, pUser.getLogin());
        }
    }

    @Override
    public void flushTrash(OBUser pUser) {
        // Deletes every trashed document whatever its trash date, logging each one under the
        // user's login.
        deleteAll(Filters.eq("inTrash", true), pUser.getLogin());
    }

    @Override
    public void restoreDocumentsFromTrash(List<String> pDocIds, OBUser pUser) {
        for (String id : pDocIds) {
            DocumentBean bean = dao.getById(id);
            // Missing or untrashed ids are skipped; clearing the trash date keeps the restored
            // document out of the purge's date filter.
            if (bean != null && bean.isInTrash()) {
                bean.setInTrash(false);
                bean.setTrashDate(null);
                dao.saveWithoutRpage(bean);
                log("log.message.document.restore", Log.ACTION.UPDATE, bean, pUser.getLogin());
            }
        }
    }

    @Override
    public void deleteWastedDocumentsInTrash() {
        int days = hostContext.getConfig().hasPath(RETENTION_DAYS) ? hostContext.getConfig().getInt(RETENTION_DAYS) : 30;
        // With retentionDays 7 the limit is now minus 604,800,000 ms; lt is strict, so a document
        // trashed exactly at the limit stays.
        long limit = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days);
        deleteAll(Filters.and(Filters.eq("inTrash", true), Filters.lt("trashDate", limit)), SYSTEM);
    }

    private void deleteAll(Bson pFilter, String pLogin) {
        // Documents are erased and logged one at a time, so an exception partway through leaves
        // the earlier ones already deleted.
        for (DocumentBean bean : dao.find(pFilter)) {
            erase(bean);
            log("log.message.document.delete", Log.ACTION.DELETE, bean, pLogin);
        }
    }

    private void erase(DocumentBean pBean) {
        // The record goes first; deleteQuietly ignores a missing or undeletable folder instead of
        // throwing.
        dao.delete(pBean.getId());
        FileUtils.deleteQuietly(new File(new File(hostContext.getDataFolder(), "documents"), pBean.getIdString()));
    }

    private void log(String pKey, Log.ACTION pAction, DocumentBean pBean, String pLogin) {
        // The translated text plus a space plus the file name; trim drops the trailing space when
        // the name is null, so "msg " becomes "msg".
        String message = messagesFactory.create(hostContext).getMessage(pKey) + " " + (pBean.getFileName() == null ? "" : pBean.getFileName());
        // The entry targets the document's id string under the APPLICATION topic.
        logServiceFactory.create(hostContext).sendAddLog(new Log(message.trim(), pAction, Log.TOPIC.APPLICATION, pBean.getIdString(), pLogin));
    }
}
