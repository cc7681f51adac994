/*
 * Runs on a heavy-task thread of the root actor. interpret takes the command's document as is when
 * it has no id and otherwise reloads it by id. It then picks a template through templateOf, merges
 * the extracted values, sets the state and saves the document in a finally block, even when
 * extraction throws.
 */
package com.drarotro.easycapture.core.actors.heavytask.interpret;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.actors.heavytask.interpret.command.InterpretDocumentCommand;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDaoFactory;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.services.corporate.IBuyerServiceFactory;
import com.drarotro.easycapture.core.template.ITemplateLoaderFactory;
import com.drarotro.easycapture.core.template.Template;

/**
 * Interprets a document: the index template of its buyer for its type (the generic one when the buyer has none) is applied
 * to its stored text and fills its index values; it then waits for validation.
 */
public class DocumentInterpreter {
    private final DocumentBeanDaoFactory documentBeanDaoFactory;
    private final IBuyerServiceFactory buyerServiceFactory;
    private final ITemplateLoaderFactory templateLoaderFactory;

    public DocumentInterpreter(DocumentBeanDaoFactory pDocumentBeanDaoFactory, IBuyerServiceFactory pBuyerServiceFactory,
                               ITemplateLoaderFactory pTemplateLoaderFactory) {
        documentBeanDaoFactory = pDocumentBeanDaoFactory;
        buyerServiceFactory = pBuyerServiceFactory;
        templateLoaderFactory = pTemplateLoaderFactory;
    }

    /** Returns the saved document, or null when it no longer exists. */
    public DocumentBean interpret(InterpretDocumentCommand pCommand) {
        final HostContext hostContext = pCommand.hostContext;
        final DocumentBeanDao dao = documentBeanDaoFactory.create(hostContext);
        // A document without an id is used as given; one with an id is reloaded, so later stored
        // changes are seen, and a deleted document gives null.
        final DocumentBean document = pCommand.document.getId() == null ? pCommand.document : dao.getById(pCommand.document.getId());
        if (document == null) {
            return null;
        }
        try {
            final Template template = templateOf(hostContext, document);
            // On reinterpretation the old indexes are cleared first, so values the template no
            // longer finds disappear.
            if (pCommand.reinterpretation) {
                document.getIndexes().clear();
            }
            if (template != null) {
                template.extract(document.getText()).forEach((id, value) -> {
                    // A non-null value always overwrites, and a null is written only when the id
                    // is absent. For example, existing {total:12} with extracted {total:null,
                    // date:null} gives {total:12, date:null}.
                    if (value != null || !document.getIndexes().containsKey(id)) {
                        document.getIndexes().put(id, value);
                    }
                });
            }
            // Without a template, the document still moves to TO_VALIDATE with its indexes
            // unchanged.
            document.changeState(DocumentState.TO_VALIDATE);
        } catch (RuntimeException e) {
            // On failure the state becomes ERROR, the finally block still saves the document, and
            // then the exception goes on to the caller.
            document.changeState(DocumentState.ERROR);
            throw e;
        } finally {
            // Unlocking clears the lock and all three editing fields; it runs on success and
            // failure alike, before the save.
            if (pCommand.unlock) {
                document.setLocked(false);
                document.setUserEditingID(null);
                document.setUserEditingIDUser(null);
                document.setUserEditingName(null);
            }
            dao.save(document);
        }
        return document;
    }

    /**
     * A document with no type gets no template. For a document with a buyer, that buyer's
     * templates (fetched with true) are searched in order, and the first with an equal type wins.
     * Otherwise the generic template for the type is loaded, and the caller treats a null result
     * as no template.
     */
    private Template templateOf(HostContext pHostContext, DocumentBean pDocument) {
        final String type = pDocument.getDocumentType();
        if (type == null) {
            return null;
        }
        if (pDocument.getBuyer() != null) {
            for (Template template : buyerServiceFactory.create(pHostContext).getTemplates(pDocument.getBuyer(), true)) {
                if (type.equals(template.getDocumentType())) {
                    return template;
                }
            }
        }
        return templateLoaderFactory.create(pHostContext).loadDefaultIndexesGenericTemplateByType(type);
    }
}
