/*
 * Groups the index extractors of all generic templates by output type, keeping only the first
 * extractor seen for each index name within a type.
 */
package com.drarotro.easycapture.core.services.template;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractor;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorImpl;
import com.drarotro.easycapture.core.model.bean.DocIndexType;
import com.drarotro.easycapture.core.template.Template;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class TypeIndexModelService implements ITypeIndexModelService {

    private final TemplateDao dao;

    @Inject
    public TypeIndexModelService(@Assisted HostContext pHostContext) {
        dao = new TemplateDao(pHostContext);
    }

    @Override
    public Map<DocIndexType, List<DocIndexExtractor>> getTypeIndexModels() {
        Map<DocIndexType, List<DocIndexExtractor>> models = new EnumMap<>(DocIndexType.class);
        for (Template template : dao.getBuyerTemplates(Template.GENERIC)) {
            for (DocIndexExtractor extractor : template.getExtractors()) {
                // The cast requires every extractor to be a DocIndexExtractorImpl, the type that
                // carries getOutputType; the EnumMap keeps its keys in enum order.
                List<DocIndexExtractor> list = models.computeIfAbsent(((DocIndexExtractorImpl) extractor).getOutputType(), k -> new ArrayList<>());
                // Example: if two generic templates both hold an index named dueDate with the same
                // output type, only the one from the template listed first is kept.
                if (list.stream().noneMatch(e -> Objects.equals(e.getDocIndexName(), extractor.getDocIndexName()))) {
                    list.add(extractor);
                }
            }
        }
        return models;
    }
}
