package com.drarotro.easycapture.core.services.template.transcod;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.business.document.builder.transcoder.ATranscodValue;
import com.drarotro.easycapture.core.business.document.builder.transcoder.OverrideTranscodValue;
import com.drarotro.easycapture.core.business.document.builder.transcoder.TranscodValue;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;

import java.util.List;

public class TranscodValueService implements ITranscodValueService {

    private final TranscodValueDao dao;

    @Inject
    public TranscodValueService(@Assisted HostContext pHostContext) {
        dao = new TranscodValueDao(pHostContext);
    }

    private List<ATranscodValue> search(Class<? extends ATranscodValue> pType, ATranscodValue.CONTEXT_SOURCE pContext, String pIdSource,
                                        String pParentIDTemplate, String pIdExtractor, int pPage, int pLimit) {
        int limit = Math.max(pLimit, 0);
        return dao.find(Filters.and(Filters.eq("@type", pType.getSimpleName()), Filters.eq("contextSource", pContext.name()),
                                    Filters.eq("idSource", pIdSource), Filters.eq("parentIDTemplate", pParentIDTemplate),
                                    Filters.eq("idExtractor", pIdExtractor)),
                        Sorts.ascending("value"), limit * Math.max(pPage, 0), limit);
    }

    @Override
    public List<ATranscodValue> getTranscodValuesLoopSearch(ATranscodValue.CONTEXT_SOURCE pContext, String pIdSource, String pParentIDTemplate,
                                                            String pIdExtractor, int pPage, int pLimit) {
        return search(TranscodValue.class, pContext, pIdSource, pParentIDTemplate, pIdExtractor, pPage, pLimit);
    }

    @Override
    public List<ATranscodValue> getOverrridesLoopSearch(ATranscodValue.CONTEXT_SOURCE pContext, String pIdSource, String pParentIDTemplate,
                                                        String pIdExtractor, int pPage, int pLimit) {
        return search(OverrideTranscodValue.class, pContext, pIdSource, pParentIDTemplate, pIdExtractor, pPage, pLimit);
    }
}
