/*
 * Manages index templates stored through TemplateDao: generic templates, whose buyer list is just
 * Template.GENERIC and whose parentID is their own id, and buyer or third-part copies that keep
 * that parentID. Client edits arrive in batches through updateMessages, which gathers them in a
 * static ledger and, on the last batch, finds or copies the target template, replays the messages
 * through apply in arrival order and saves once. apply either replaces template-level parts or
 * changes one extractor found by id, and transcod writes transcoding entries through their own
 * DAO. Each batch's progress is reported on the host's Template ProgressionIndicator.
 */
package com.drarotro.easycapture.core.template;

import com.drarotro.common.utils.ProgressionIndicator;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.entries.Meaning;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractor;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorImpl;
import com.drarotro.easycapture.core.business.document.builder.detector.Detector;
import com.drarotro.easycapture.core.business.document.builder.extractor.obregex.AOBRegex;
import com.drarotro.easycapture.core.business.document.builder.rules.ARuleIndex;
import com.drarotro.easycapture.core.business.document.builder.rules.detector.DetectorRule;
import com.drarotro.easycapture.core.business.document.builder.sorter.ArticleDirection;
import com.drarotro.easycapture.core.business.document.builder.transcoder.ATranscodValue;
import com.drarotro.easycapture.core.business.document.builder.transcoder.OverrideTranscodValue;
import com.drarotro.easycapture.core.business.document.builder.transcoder.TranscodTransport;
import com.drarotro.easycapture.core.business.document.builder.transcoder.TranscodValue;
import com.drarotro.easycapture.core.business.document.builder.transcoder.override.DYNAMIC_LINK_TYPE;
import com.drarotro.easycapture.core.business.document.builder.type.DisplayState;
import com.drarotro.easycapture.core.business.document.builder.updatemessage.IndexUpdateMessage;
import com.drarotro.easycapture.core.business.document.builder.updatemessage.IndexUpdateMessageBundle;
import com.drarotro.easycapture.core.dao.ADao;
import com.drarotro.easycapture.core.model.bean.DocIndexType;
import com.drarotro.easycapture.core.model.exceptions.OBIndexException;
import com.drarotro.easycapture.core.model.output.dms.metadatas.DMSMetadata;
import com.drarotro.easycapture.core.model.output.dms.type.DMSMappingVariable;
import com.drarotro.easycapture.core.model.output.dms.type.DMSType;
import com.drarotro.easycapture.core.model.output.dms.type.DMSTypeBind;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.part.keyword.interfaces.ITemplateKeyword;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.keyword.ITemplateKeywordServiceFactory;
import com.drarotro.easycapture.core.services.template.TemplateDao;
import com.drarotro.easycapture.core.services.template.transcod.TranscodValueDao;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class TemplateLoader implements ITemplateLoader {

    /** Messages received and not yet applied, by domain|session|type|template|owner. */
    private static final Map<String, List<IndexUpdateMessage>> LEDGER = new ConcurrentHashMap<>();

    private final HostContext hostContext;
    private final TemplateDao dao;
    private final ITemplateKeywordServiceFactory keywordServiceFactory;

    @Inject
    public TemplateLoader(@Assisted HostContext pHostContext, ITemplateKeywordServiceFactory pKeywordServiceFactory) {
        hostContext = pHostContext;
        // Built from the same host context as the loader rather than injected.
        dao = new TemplateDao(pHostContext);
        keywordServiceFactory = pKeywordServiceFactory;
    }

    /**
     * Maps each metadata of a DMS type onto an extractor of the document type's generic template.
     * It reuses an extractor with the same docIndexName or creates one, saves the template as
     * generic and returns the bind listing every mapping.
     */
    @Override
    public DMSTypeBind addExtractorsFromDMSType(DMSType pDMSType, DocumentType pDocumentType) {
        // With no generic template yet, a new one named after the document type is started;
        // createIndexTemplate gives it an id below.
        Template template = loadDefaultIndexesGenericTemplateByType(pDocumentType.getIdString());
        if (template == null) {
            template = new Template();
            template.setName(pDocumentType.getName());
            template.setDocumentType(pDocumentType.getIdString());
        }
        DMSTypeBind bind = new DMSTypeBind();
        bind.setIdType(pDMSType.getIdType());
        bind.setNameType(pDMSType.getNameType());
        bind.setDocTypeID(pDocumentType.getIdString());
        for (DMSMetadata metadata : pDMSType.getMetadatas()) {
            DocIndexExtractor extractor = template.getExtractors().stream()
                    .filter(e -> Objects.equals(e.getDocIndexName(), metadata.getName())).findFirst().orElse(null);
            if (extractor == null) {
                DocIndexExtractorImpl created = new DocIndexExtractorImpl();
                created.setId(UUID.randomUUID().toString());
                created.setDocIndexName(metadata.getName());
                // The output type comes from a substring test on the uppercased metadata type.
                // DATE wins first; INT, NUMBER, DOUBLE, FLOAT, DECIMAL or LONG give NUMBER;
                // anything else, null included, gives STRING. For example "datetime" is DATE,
                // "BigInteger" is NUMBER through INT, "POINT" is also NUMBER and "text" is STRING.
                String type = metadata.getType() == null ? "" : metadata.getType().toUpperCase();
                created.setOutputType(type.contains("DATE") ? DocIndexType.DATE
                        : type.matches(".*(INT|NUMBER|DOUBLE|FLOAT|DECIMAL|LONG).*") ? DocIndexType.NUMBER : DocIndexType.STRING);
                template.getExtractors().add(created);
                extractor = created;
            }
            // Every metadata gets exactly one mapping, pointing at the docIndexName of the found
            // or new extractor.
            bind.getMappings().add(new DMSMappingVariable(metadata.getId(), metadata.getName(), metadata.getType(), false, extractor.getDocIndexName()));
        }
        // Saving through createIndexTemplate rewrites parentID and owner lists, so even an
        // existing template is stored again as generic.
        createIndexTemplate(template);
        return bind;
    }

    /**
     * Saves a template as generic, overwriting whatever parentID, buyer list and third-part list
     * the caller set.
     */
    @Override
    public void createIndexTemplate(Template pTemplate) {
        if (pTemplate.getId() == null) {
            pTemplate.setId(new org.bson.types.ObjectId());
        }
        // This must follow the id assignment so that parentID receives the template's real id.
        pTemplate.setParentID(pTemplate.getIdString());
        pTemplate.setBuyerIDs(new ArrayList<>(Collections.singletonList(Template.GENERIC)));
        pTemplate.setThirdPartIDs(null);
        dao.save(pTemplate);
    }

    /**
     * Only templates listing GENERIC among their buyers are deleted; buyer or third-part copies
     * and unknown ids are ignored without error.
     */
    @Override
    public void deleteIndexTemplate(String pTemplateID) {
        Template template = dao.getById(pTemplateID);
        if (template != null && template.getBuyerIDs().contains(Template.GENERIC)) {
            dao.delete(template.getId());
        }
    }

    /**
     * Keeps the caller's content but restores parentID and both owner lists from the stored
     * version, so an edit cannot move a template between owners. Nothing is saved when no template
     * has that id.
     */
    @Override
    public void editIndexTemplate(Template pTemplate) {
        Template stored = dao.getById(pTemplate.getId());
        if (stored != null) {
            pTemplate.setParentID(stored.getParentID());
            pTemplate.setBuyerIDs(stored.getBuyerIDs());
            pTemplate.setThirdPartIDs(stored.getThirdPartIDs());
            dao.save(pTemplate);
        }
    }

    @Override
    public List<Template> getGenericTemplates() {
        return dao.getBuyerTemplates(Template.GENERIC);
    }

    /**
     * Scans all generic templates linearly and returns the first with that document type; a null
     * pDocType or no match gives null.
     */
    @Override
    public Template loadDefaultIndexesGenericTemplateByType(String pDocType) {
        return getGenericTemplates().stream().filter(t -> pDocType != null && pDocType.equals(t.getDocumentType())).findFirst().orElse(null);
    }

    /**
     * Restores a buyer's copy from the generic template with the same parentID by taking its
     * extractors, detector, split and delete rules. Name, custom type, id and owners stay the
     * buyer's, and OBIndexException is thrown if either template is missing.
     */
    @Override
    public void resetBuyerTemplate(String pBuyerID, String pParentID) throws OBIndexException {
        Template template = dao.getBuyerTemplate(pBuyerID, pParentID);
        Template generic = dao.getBuyerTemplate(Template.GENERIC, pParentID);
        if (template == null || generic == null) {
            throw new OBIndexException("No template " + pParentID + " for buyer " + pBuyerID);
        }
        template.setExtractors(generic.getExtractors());
        template.setDetector(generic.getDetector());
        template.setSplitRule(generic.getSplitRule());
        template.setDeleteRule(generic.getDeleteRule());
        dao.save(template);
    }

    /**
     * Removes the third part from its copy's thirdPartIDs and deletes the copy once no third part
     * remains. For example, a copy shared by T1 and T2 keeps T2 after a reset for T1, and is
     * deleted by a further reset for T2.
     */
    @Override
    public void resetThirdPartTemplate(String pThirdPartID, String pParentID) throws OBIndexException {
        Template template = dao.getThirdPartTemplate(pThirdPartID, pParentID);
        if (template == null) {
            throw new OBIndexException("No template " + pParentID + " for third part " + pThirdPartID);
        }
        template.getThirdPartIDs().remove(pThirdPartID);
        if (template.getThirdPartIDs().isEmpty()) {
            dao.delete(template.getId());
        } else {
            dao.save(template);
        }
    }

    /**
     * Called once per batch of a client session; messages only reach the template on the call with
     * pIsLast true, and every earlier call just stores them.
     */
    @Override
    public void updateMessages(IndexUpdateMessageBundle pBundle, OBUser pUser, String pSessionID, boolean pIsLast, String pUpdateType,
                               String pTemplateID, String pOwnerID) throws OBIndexException {
        // For example, domain d, session s, type GENERIC, template t and owner o give the key
        // "d|s|GENERIC|t|o".
        String key = String.join("|", hostContext.getDomain(), pSessionID, pUpdateType, pTemplateID, pOwnerID);
        ProgressionIndicator progression = hostContext.getProgressionIndicatorFromType(ProgressionIndicator.TYPE.Template);
        String token = ProgressionIndicator.generateTokenUserID(pSessionID, pUser.getLogin());
        // Progress is started only by the first batch of a key; later batches only increment it.
        if (!LEDGER.containsKey(key)) {
            progression.start(token, 0);
        }
        // The synchronized list lets batches of the same key that arrive on different threads
        // append concurrently.
        List<IndexUpdateMessage> messages = LEDGER.computeIfAbsent(key, k -> Collections.synchronizedList(new ArrayList<>()));
        // A null bundle still counts as a batch: progress advances and, if it is last, the
        // messages gathered so far are applied.
        if (pBundle != null) {
            messages.addAll(pBundle.getMessages());
        }
        progression.increment(token);
        if (!pIsLast) {
            return;
        }
        // The entry is removed before anything is applied, so a failure below discards the
        // gathered messages and every batch would have to be resent.
        LEDGER.remove(key);
        try {
            // THIRDPART, in any case, targets a third part's copy, GENERIC targets the generic
            // template, and any other type treats pOwnerID as a buyer id.
            boolean thirdPart = "THIRDPART".equalsIgnoreCase(pUpdateType);
            String buyerID = pOwnerID;
            Template template;
            if (thirdPart) {
                // The third part is read only to learn its buyer id, which selects the base
                // template when the third part has no copy yet.
                ThirdPart part = new ADao<ThirdPart>(hostContext, "thirdParts", ThirdPart.class) {
                }.getById(pOwnerID);
                if (part == null) {
                    throw new OBIndexException("Unknown third part " + pOwnerID);
                }
                buyerID = part.getBuyerID();
                template = dao.getThirdPartTemplate(pOwnerID, pTemplateID);
                if (template == null) {
                    // Without a copy, one is made from the template dao.resolve returns for this
                    // buyer and owned by this buyer and third part alone.
                    template = copyFor(dao.resolve(buyerID, null, pTemplateID), buyerID, pOwnerID);
                }
            } else {
                if ("GENERIC".equalsIgnoreCase(pUpdateType)) {
                    buyerID = Template.GENERIC;
                }
                template = dao.getBuyerTemplate(buyerID, pTemplateID);
                // A buyer without a copy of its own gets one from the generic template; for
                // GENERIC no copy is attempted, so a missing generic template ends in the
                // exception below.
                if (template == null && !Template.GENERIC.equals(buyerID)) {
                    template = copyFor(dao.getBuyerTemplate(Template.GENERIC, pTemplateID), buyerID, null);
                }
            }
            if (template == null) {
                throw new OBIndexException("No template " + pTemplateID + " for " + pOwnerID);
            }
            // apply may return a new object for TEMPLATE_OVERRIDE_ALL, so the result is
            // reassigned. The transcoding source is the third part for third-part updates and the
            // buyer otherwise.
            for (IndexUpdateMessage message : messages) {
                template = apply(template, message, buyerID, thirdPart ? pOwnerID : buyerID);
            }
            // One save covers the whole batch, and nothing is saved if a message fails; keyword
            // and transcoding changes from earlier messages have already been written through
            // their own services.
            dao.save(template);
            progression.finish(token, "OK");
        } catch (OBIndexException | RuntimeException e) {
            progression.finish(token, "KO");
            throw e;
        }
    }

    /**
     * Returns an id-less JSON copy of pBase owned by exactly one buyer and at most one third part.
     * parentID is inherited, so the copy stays linked to its generic template, and a null base
     * gives null, which the caller turns into OBIndexException.
     */
    private static Template copyFor(Template pBase, String pBuyerID, String pThirdPartID) {
        if (pBase == null) {
            return null;
        }
        Template copy = pBase.copy();
        copy.setBuyerIDs(new ArrayList<>(Collections.singletonList(pBuyerID)));
        copy.setThirdPartIDs(pThirdPartID == null ? null : new ArrayList<>(Collections.singletonList(pThirdPartID)));
        return copy;
    }

    /**
     * Applies one message and returns the template to keep using, which is a new object only for
     * TEMPLATE_OVERRIDE_ALL. Template-level keys are handled in the first switch and return at
     * once; every other key must name an existing extractor.
     */
    private Template apply(Template pTemplate, IndexUpdateMessage pMessage, String pBuyerID, String pSourceID) throws OBIndexException {
        String indexID = pMessage.getIndexUpdateId();
        Object value = pMessage.getValue();
        switch (pMessage.getIndexUpdateMessageKey()) {
            // Both keys upsert. An extractor without id takes the message's index id, or a random
            // UUID when that is null or empty, and is appended after any extractor with the same
            // id has been removed.
            case ADD_INDEX:
            case OVERRIDE_ALL:
                DocIndexExtractor extractor = (DocIndexExtractor) value;
                if (extractor.getId() == null) {
                    extractor.setId(indexID != null && !indexID.isEmpty() ? indexID : UUID.randomUUID().toString());
                }
                // Removing first avoids duplicate ids but moves a replaced extractor to the end,
                // which changes the key order of extract results.
                pTemplate.getExtractors().removeIf(e -> e.getId().equals(extractor.getId()));
                pTemplate.getExtractors().add(extractor);
                return pTemplate;
            case REMOVE_INDEX:
                pTemplate.getExtractors().removeIf(e -> e.getId().equals(indexID));
                return pTemplate;
            case EDIT_DETECTOR:
                pTemplate.setDetector((Detector) value);
                return pTemplate;
            case TEMPLATE_SPLIT_RULE_CHANGE:
                pTemplate.setSplitRule((DetectorRule) value);
                return pTemplate;
            case TEMPLATE_DELETE_RULE_CHANGE:
                pTemplate.setDeleteRule((DetectorRule) value);
                return pTemplate;
            case TEMPLATE_CUSTOMTYPE:
                pTemplate.setCustomType((CustomType) value);
                return pTemplate;
            case TEMPLATE_KEYWORD_CHANGE:
                // Keywords are written at once through the keyword service for the buyer and the
                // template's parentID; the template object itself is unchanged. The value must be
                // an ITemplateKeyword array.
                keywordServiceFactory.create(hostContext).updateBuyerKeyword(pBuyerID, pTemplate.getParentID(), Arrays.asList((ITemplateKeyword[]) value));
                return pTemplate;
            case TEMPLATE_OVERRIDE_ALL:
                // The incoming template replaces all content but inherits the current id, parentID
                // and owner lists, so it is saved in place for the same owners.
                Template replacement = (Template) value;
                replacement.setId(pTemplate.getId());
                replacement.setParentID(pTemplate.getParentID());
                replacement.setBuyerIDs(pTemplate.getBuyerIDs());
                replacement.setThirdPartIDs(pTemplate.getThirdPartIDs());
                return replacement;
            default:
                break;
        }
        // Every remaining key acts on the extractor whose id is the message's index id, and
        // OBIndexException is thrown when none has it.
        DocIndexExtractorImpl index = pTemplate.getExtractor(indexID);
        if (index == null) {
            throw new OBIndexException("Unknown index " + indexID);
        }
        switch (pMessage.getIndexUpdateMessageKey()) {
            case ADD_REGEX:
                AOBRegex regex = (AOBRegex) value;
                // Regexes and rules without id get a random UUID, because the removal cases below
                // match by id.
                if (regex.getId() == null) {
                    regex.setId(UUID.randomUUID().toString());
                }
                index.getRegexes().add(regex);
                break;
            case REMOVE_REGEX:
                // Removal matches the id of the regex carried in the message; through
                // Objects.equals, a null id removes every regex that also has none.
                index.getRegexes().removeIf(r -> Objects.equals(r.getId(), ((AOBRegex) value).getId()));
                break;
            case ADD_RULE:
                ARuleIndex rule = (ARuleIndex) value;
                if (rule.getId() == null) {
                    rule.setId(UUID.randomUUID().toString());
                }
                index.getRules().add(rule);
                break;
            case REMOVE_RULE:
                index.getRules().removeIf(r -> Objects.equals(r.getId(), ((ARuleIndex) value).getId()));
                break;
            case CHANGE_DEFAULT_RULE:
                index.setDefaultRule((ARuleIndex) value);
                break;
            case ADD_TRANSCOD:
            case REMOVE_TRANSCOD:
                // ADD and REMOVE are told apart by the key name's prefix: ADD_TRANSCOD gives true,
                // REMOVE_TRANSCOD false.
                transcod(pTemplate, indexID, (TranscodTransport) value, pSourceID, pMessage.getIndexUpdateMessageKey().name().startsWith("ADD"));
                break;
            case CHANGE_LIMIT_POSITION:
                index.setLimitPosition((DocIndexExtractorImpl.LIMIT_POSITION) value);
                break;
            case CHANGE_OUTPUT_TYPE:
                index.setOutputType((DocIndexType) value);
                break;
            case CHANGE_ARTICLE_DIRECTION:
                index.setArticleDirection((ArticleDirection) value);
                break;
            case CHANGE_TRANSCOD_DYNAMIC_MEANING:
                index.setDynamicMeaning((Meaning) value);
                break;
            case CHANGE_TRANSCOD_DYNAMIC_TYPE:
                index.setDynamicLinkType((DYNAMIC_LINK_TYPE) value);
                break;
            case CHANGE_DISPLAY_TYPE:
                index.setDisplayState((DisplayState) value);
                break;
            case CHANGE_INDEX_NAME:
                // String.valueOf turns a null value into the text "null" rather than clearing the
                // name.
                index.setDocIndexName(String.valueOf(value));
                break;
            default:
                throw new OBIndexException("Unknown update " + pMessage.getIndexUpdateMessageKey());
        }
        return pTemplate;
    }

    /**
     * The source is the transport's idSource, or pSourceID when that is null, and the entry class
     * follows the override flag. Matching entries are deleted first, so an add replaces rather
     * than duplicates, and a remove stops after the delete.
     */
    private void transcod(Template pTemplate, String pIndexID, TranscodTransport pTransport, String pSourceID, boolean pAdd) {
        TranscodValueDao transcodDao = new TranscodValueDao(hostContext);
        String source = pTransport.getIdSource() != null ? pTransport.getIdSource() : pSourceID;
        ATranscodValue transcod = pTransport.isOverride() ? new OverrideTranscodValue() : new TranscodValue();
        // Filtering @type on the simple class name keeps plain and override entries apart;
        // removing a TranscodValue leaves an OverrideTranscodValue for the same value.
        transcodDao.deleteMany(Filters.and(Filters.eq("@type", transcod.getClass().getSimpleName()), Filters.eq("parentIDTemplate", pTemplate.getParentID()),
                                           Filters.eq("idExtractor", pIndexID), Filters.eq("idSource", source), Filters.eq("value", pTransport.getValue())));
        if (pAdd) {
            transcod.setContextSource(pTransport.getContextSource());
            transcod.setIdSource(source);
            // Entries are keyed by parentID, which copies inherit, so all copies of one generic
            // template share them and are told apart by idSource.
            transcod.setParentIDTemplate(pTemplate.getParentID());
            transcod.setIdExtractor(pIndexID);
            transcod.setValue(pTransport.getValue());
            transcod.setTranscod(pTransport.getTranscod());
            transcodDao.save(transcod);
        }
    }

    /**
     * Keeps only generic templates whose document type exists and has a non-empty ledger type, at
     * the cost of one document-type lookup per template.
     */
    @Override
    public Iterable<Template> getAllGenericAccountingTemplate() {
        DocumentTypeDao documentTypes = new DocumentTypeDao(hostContext);
        return getGenericTemplates().stream().filter(t -> {
            DocumentType type = documentTypes.getById(t.getDocumentType());
            return type != null && type.getLedgerType() != null && !type.getLedgerType().isEmpty();
        }).collect(Collectors.toList());
    }

    /**
     * Clears progress for one user token, or for all users with RESET_ALL, and reports whether
     * anything was there, checked before the reset.
     */
    @Override
    public boolean forceProgressionToResetFromUser(String pTokenUserID) {
        ProgressionIndicator progression = hostContext.getProgressionIndicatorFromType(ProgressionIndicator.TYPE.Template);
        boolean found = ProgressionIndicator.RESET_ALL.equals(pTokenUserID) ? !progression.getProgressions().isEmpty()
                : progression.getProgressions().containsKey(pTokenUserID);
        progression.resetFromUser(pTokenUserID);
        return found;
    }

    /**
     * Drops all pending ledger entries of this domain, whatever their session or user. The
     * trailing "|" keeps domain "a" from also matching keys of domain "ab".
     */
    @Override
    public void forceResetIndexUpdateLedger() {
        LEDGER.keySet().removeIf(k -> k.startsWith(hostContext.getDomain() + "|"));
    }
}
