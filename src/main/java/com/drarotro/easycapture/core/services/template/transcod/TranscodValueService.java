/*
 * Looks up transcoding values or overrides for one extractor, falling back along templates and
 * owners when a level has none. Both public methods share search and differ only in the subtype,
 * matched by simple class name in the @type field. search queries one level with paging, then
 * retries on the template's parent, and once the top template is reached, retries a third part's
 * query under its buyer.
 */
package com.drarotro.easycapture.core.services.template.transcod;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.business.document.builder.transcoder.ATranscodValue;
import com.drarotro.easycapture.core.business.document.builder.transcoder.OverrideTranscodValue;
import com.drarotro.easycapture.core.business.document.builder.transcoder.TranscodValue;
import com.drarotro.easycapture.core.dao.ADao;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.services.template.TemplateDao;
import com.drarotro.easycapture.core.template.Template;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;

import java.util.List;

public class TranscodValueService implements ITranscodValueService {

    private final TranscodValueDao dao;
    private final TemplateDao templates;
    private final ADao<ThirdPart> thirdParts;

    @Inject
    public TranscodValueService(@Assisted HostContext pHostContext) {
        dao = new TranscodValueDao(pHostContext);
        templates = new TemplateDao(pHostContext);
        thirdParts = new ADao<ThirdPart>(pHostContext, "thirdParts", ThirdPart.class) {
        };
    }

    /** Walks up the template's parents, then from a third part to its buyer, until values are found. */
    private List<ATranscodValue> search(Class<? extends ATranscodValue> pType, ATranscodValue.CONTEXT_SOURCE pContext, String pIdSource,
                                        String pParentIDTemplate, String pIdExtractor, int pPage, int pLimit) {
        // Paging skips limit * page entries; example: page 2 with limit 20 skips 40 and returns up
        // to 20, while negative inputs count as 0.
        int limit = Math.max(pLimit, 0);
        List<ATranscodValue> found = dao.find(Filters.and(Filters.eq("@type", pType.getSimpleName()), Filters.eq("contextSource", pContext.name()),
                                    Filters.eq("idSource", pIdSource), Filters.eq("parentIDTemplate", pParentIDTemplate),
                                    Filters.eq("idExtractor", pIdExtractor)),
                        Sorts.ascending("value"), limit * Math.max(pPage, 0), limit);
        // The template and the third part are loaded even when values were found; only the
        // fallbacks below use them.
        Template template = templates.getById(pParentIDTemplate);
        ThirdPart part = pContext == ATranscodValue.CONTEXT_SOURCE.THIRDPART ? thirdParts.getById(pIdSource) : null;
        // The walk up stops when the template is not found or its parent id equals the id just
        // queried, which marks the top of the chain.
        if (found.isEmpty() && template != null && !pParentIDTemplate.equals(template.getParentID())) {
            return search(pType, pContext, pIdSource, template.getParentID(), pIdExtractor, pPage, pLimit);
        }
        // The buyer fallback runs only in THIRDPART context and after the parent walk, so it
        // starts from the topmost template id reached; a BUYER search that finds nothing returns
        // the empty list.
        return !found.isEmpty() || part == null ? found
                : search(pType, ATranscodValue.CONTEXT_SOURCE.BUYER, part.getBuyerID(), pParentIDTemplate, pIdExtractor, pPage, pLimit);
    }

    @Override
    public List<ATranscodValue> getTranscodValuesLoopSearch(ATranscodValue.CONTEXT_SOURCE pContext, String pIdSource, String pParentIDTemplate,
                                                            String pIdExtractor, int pPage, int pLimit) {
        return search(TranscodValue.class, pContext, pIdSource, pParentIDTemplate, pIdExtractor, pPage, pLimit);
    }

    @Override
    public List<ATranscodValue> getOverridesLoopSearch(ATranscodValue.CONTEXT_SOURCE pContext, String pIdSource, String pParentIDTemplate,
                                                        String pIdExtractor, int pPage, int pLimit) {
        return search(OverrideTranscodValue.class, pContext, pIdSource, pParentIDTemplate, pIdExtractor, pPage, pLimit);
    }
}
