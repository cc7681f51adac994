package com.drarotro.easycapture.core.services.template.transcod;

import com.drarotro.easycapture.core.business.document.builder.transcoder.ATranscodValue;

import java.util.List;

/** Transcodings of an index of a template, for a buyer or a third part; page counts from 0, limit <= 0 means all. */
public interface ITranscodValueService {

    List<ATranscodValue> getTranscodValuesLoopSearch(ATranscodValue.CONTEXT_SOURCE pContext, String pIdSource, String pParentIDTemplate,
                                                     String pIdExtractor, int pPage, int pLimit);

    List<ATranscodValue> getOverridesLoopSearch(ATranscodValue.CONTEXT_SOURCE pContext, String pIdSource, String pParentIDTemplate,
                                                 String pIdExtractor, int pPage, int pLimit);
}
