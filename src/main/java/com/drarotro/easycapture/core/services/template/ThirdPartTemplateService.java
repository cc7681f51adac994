/*
 * Keeps one index template per third-part type in the thirdPartTemplates collection and edits its
 * list of index extractors. loadByThirdPartType creates and saves an empty template the first time
 * a known type is asked for, and getFromBuyer goes through it, so reading can write. editIndex and
 * deleteIndex load by template id, change the list, save, then write a translated log entry
 * through the log service.
 */
package com.drarotro.easycapture.core.services.template;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractor;
import com.drarotro.easycapture.core.dao.ADao;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.part.ThirdPartType;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.logs.ILogServiceFactory;
import com.drarotro.easycapture.core.services.translation.IMessagesI18nFactory;
import com.drarotro.easycapture.core.template.ThirdPartTemplate;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Filters;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

public class ThirdPartTemplateService implements IThirdPartTemplateService {

    private final HostContext hostContext;
    private final ADao<ThirdPartTemplate> dao;
    private final ILogServiceFactory logServiceFactory;
    private final IMessagesI18nFactory messagesI18nFactory;

    @Inject
    public ThirdPartTemplateService(@Assisted HostContext pHostContext, ILogServiceFactory pLogServiceFactory, IMessagesI18nFactory pMessagesI18nFactory) {
        hostContext = pHostContext;
        // The empty braces make an anonymous subclass of ADao; the same form is used below for the
        // thirdPartTypes and thirdParts DAOs.
        dao = new ADao<ThirdPartTemplate>(pHostContext, "thirdPartTemplates", ThirdPartTemplate.class) {
        };
        logServiceFactory = pLogServiceFactory;
        messagesI18nFactory = pMessagesI18nFactory;
    }

    @Override
    public ThirdPartTemplate loadByThirdPartType(String pThirdPartTypeID) {
        // A missing template is created only if the type id also exists in thirdPartTypes;
        // otherwise null is returned and nothing is saved.
        ThirdPartTemplate template = dao.findOne(Filters.eq("thirdPartTypeID", pThirdPartTypeID));
        if (template == null && new ADao<ThirdPartType>(hostContext, "thirdPartTypes", ThirdPartType.class) {
        }.getById(pThirdPartTypeID) != null) {
            template = new ThirdPartTemplate();
            template.setThirdPartTypeID(pThirdPartTypeID);
            dao.save(template);
        }
        return template;
    }

    @Override
    public ThirdPartTemplate editIndex(String pTemplateID, DocIndexExtractor pExtractor, OBUser pUser) {
        ThirdPartTemplate template = dao.getById(pTemplateID);
        if (template == null || pExtractor == null) {
            return null;
        }
        // An extractor without id gets a random UUID, so it is always added as a new index.
        if (pExtractor.getId() == null) {
            pExtractor.setId(UUID.randomUUID().toString());
        }
        // Removing any extractor with the same id before adding makes this a replace, and the
        // replaced index moves to the end of the list.
        template.getExtractors().removeIf(e -> Objects.equals(e.getId(), pExtractor.getId()));
        template.getExtractors().add(pExtractor);
        dao.save(template);
        log("log.message.thirdPartTemplate.index.edit", Log.ACTION.UPDATE, pExtractor.getDocIndexName(), pTemplateID, pUser);
        return template;
    }

    @Override
    public boolean deleteIndex(String pTemplateID, String pExtractorID, OBUser pUser) {
        ThirdPartTemplate template = dao.getById(pTemplateID);
        // removeIf reports whether anything matched, so an unknown extractor id returns false
        // without saving or logging.
        if (template == null || !template.getExtractors().removeIf(e -> Objects.equals(e.getId(), pExtractorID))) {
            return false;
        }
        dao.save(template);
        log("log.message.thirdPartTemplate.index.delete", Log.ACTION.DELETE, pExtractorID, pTemplateID, pUser);
        return true;
    }

    /**
     * The entry text is the message for pKey, a space, then the index name or id; pUser must be
     * non-null, and since this runs after the save, a null user throws with the change already
     * stored.
     */
    private void log(String pKey, Log.ACTION pAction, String pIndex, String pTemplateID, OBUser pUser) {
        logServiceFactory.create(hostContext).sendAddLog(new Log(messagesI18nFactory.create(hostContext).getMessage(pKey) + " " + pIndex,
                                                                 pAction, Log.TOPIC.TEMPLATES, pTemplateID, pUser.getLogin()));
    }

    @Override
    public List<ThirdPartTemplate> getFromBuyer(String pBuyerID) {
        // Type ids are deduplicated before loading, so each type is loaded, and possibly created,
        // once; third parts without a type and unknown types add nothing.
        return new ADao<ThirdPart>(hostContext, "thirdParts", ThirdPart.class) {
        }.find(Filters.eq("buyerID", pBuyerID)).stream().map(ThirdPart::getPartType).filter(Objects::nonNull).distinct()
                .map(this::loadByThirdPartType).filter(Objects::nonNull).collect(Collectors.toList());
    }
}
