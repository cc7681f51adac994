package com.drarotro.easycapture.core.services.template;

import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractor;
import com.drarotro.easycapture.core.model.bean.DocIndexType;

import java.util.List;
import java.util.Map;

public interface ITypeIndexModelService {

    /** The indexes of the generic templates (one per name), by output type. */
    Map<DocIndexType, List<DocIndexExtractor>> getTypeIndexModels();
}
