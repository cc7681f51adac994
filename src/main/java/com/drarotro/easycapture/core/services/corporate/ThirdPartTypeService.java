/*
 * Manages third-part types in the "thirdPartTypes" collection, resolving them from document types
 * or from a buyer's third parts by collecting type ids and loading them in one query. Saving and
 * deleting each write a translated log entry. Deletion is not done inline: it builds a list of
 * steps that first unlink the type from each document type, then delete it and log, and hands
 * those steps to TypeDeletion under a progression token made from the session and login.
 */
package com.drarotro.easycapture.core.services.corporate;

import com.drarotro.common.utils.ProgressionIndicator;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.ADao;
import com.drarotro.easycapture.core.model.exceptions.OBAlreadyProcessingException;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.part.ThirdPartType;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.document.TypeDeletion;
import com.drarotro.easycapture.core.services.logs.ILogServiceFactory;
import com.drarotro.easycapture.core.services.translation.IMessagesI18nFactory;
import com.drarotro.easycapture.core.template.DocumentType;
import com.drarotro.easycapture.core.template.DocumentTypeDao;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Filters;
import org.bson.types.ObjectId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class ThirdPartTypeService implements IThirdPartTypeService {
    /**
     * Kept for raw database access, for per-call log and message services, and for TypeDeletion.
     */
    private final HostContext hostContext;
    private final ADao<ThirdPartType> dao;
    private final DocumentTypeDao documentTypeDao;
    private final ILogServiceFactory logServiceFactory;
    private final IMessagesI18nFactory messagesFactory;

    @Inject
    public ThirdPartTypeService(@Assisted HostContext pHostContext, ILogServiceFactory pLogServiceFactory, IMessagesI18nFactory pMessagesFactory) {
        hostContext = pHostContext;
        // Anonymous ADao subclass over this host's "thirdPartTypes" collection.
        dao = new ADao<ThirdPartType>(pHostContext, "thirdPartTypes", ThirdPartType.class) { };
        documentTypeDao = new DocumentTypeDao(pHostContext);
        logServiceFactory = pLogServiceFactory;
        messagesFactory = pMessagesFactory;
    }

    @Override
    public Iterable<ThirdPartType> getAll() {
        return dao.getAll();
    }

    @Override
    public List<ThirdPartType> getThirdPartTypes(String[] pDocumentTypeIDs) {
        // An empty array returns every type. A null array is not accepted, since reading .length
        // throws.
        if (pDocumentTypeIDs.length == 0) {
            return dao.getAll();
        }
        // The set removes ids listed by several document types; unknown document types and ones
        // without a list add nothing.
        Set<String> ids = new LinkedHashSet<>();
        for (String documentTypeID : pDocumentTypeIDs) {
            DocumentType documentType = documentTypeDao.getById(documentTypeID);
            if (documentType != null && documentType.getThirdPartTypes() != null) {
                ids.addAll(documentType.getThirdPartTypes());
            }
        }
        // When no id was collected, the $in list is empty and the result is an empty list.
        return byIds(ids);
    }

    @Override
    public List<ThirdPartType> getThirdPartTypesByBuyer(ObjectId pBuyerID) {
        // third parts (collection "thirdParts") keep their buyer id in "buyerID" and their type id in "partType"
        return byIds(hostContext.getDatabase().getCollection("thirdParts")
                .distinct("partType", Filters.eq("buyerID", pBuyerID.toHexString()), String.class).into(new ArrayList<>()));
    }

    /**
     * Ids that are not valid ObjectId hex strings are dropped instead of making new ObjectId
     * throw, and the rest are matched against _id as ObjectIds.
     */
    private List<ThirdPartType> byIds(Collection<String> pIds) {
        return dao.find(Filters.in("_id", pIds.stream().filter(ObjectId::isValid).map(ObjectId::new).collect(Collectors.toList())));
    }

    @Override
    public void save(ThirdPartType pThirdPartType, OBUser pUser) {
        // A type with no id counts as new. This is read before dao.save, so the add or update log
        // reflects what the caller passed in.
        boolean added = pThirdPartType.getId() == null;
        dao.save(pThirdPartType);
        log(added ? "log.message.thirdPartType.add" : "log.message.thirdPartType.update", added ? Log.ACTION.ADD : Log.ACTION.UPDATE, pThirdPartType, pUser);
    }

    @Override
    public void sendDelete(String pThirdPartTypeID, OBUser pUser, String pSessionID) throws OBAlreadyProcessingException {
        // An unknown id returns without queuing anything or throwing.
        ThirdPartType thirdPartType = dao.getById(pThirdPartTypeID);
        if (thirdPartType == null) {
            return;
        }
        List<Runnable> steps = new ArrayList<>();
        // Steps are only collected here and run later. Each document type that lists this id gets
        // its own step that removes the id and saves the document type.
        for (DocumentType documentType : documentTypeDao.find(Filters.eq("thirdPartTypes", pThirdPartTypeID))) {
            steps.add(() -> {
                documentType.getThirdPartTypes().remove(pThirdPartTypeID);
                documentTypeDao.save(documentType);
            });
        }
        // Added last, so in the step list the type is deleted and logged only after every
        // unlinking step.
        steps.add(() -> {
            dao.delete(thirdPartType.getId());
            log("log.message.thirdPartType.delete", Log.ACTION.DELETE, thirdPartType, pUser);
        });
        // The token combines the session id and the login, so pUser must not be null; the
        // progression type is ThirdPartType.
        TypeDeletion.send(hostContext, ProgressionIndicator.TYPE.ThirdPartType, pThirdPartTypeID,
                ProgressionIndicator.generateTokenUserID(pSessionID, pUser.getLogin()), steps);
    }

    /**
     * The log text is the translated key, a space and the type name, filed under topic THIRDPART
     * with the type's id and the user's login.
     */
    private void log(String pKey, Log.ACTION pAction, ThirdPartType pThirdPartType, OBUser pUser) {
        logServiceFactory.create(hostContext).sendAddLog(new Log(messagesFactory.create(hostContext).getMessage(pKey) + " " + pThirdPartType.getName(),
                pAction, Log.TOPIC.THIRDPART, pThirdPartType.getIdString(), pUser.getLogin()));
    }
}
