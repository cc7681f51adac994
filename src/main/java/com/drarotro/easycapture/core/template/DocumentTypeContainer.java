/*
 * Plain holder with no logic: each field is set and read on its own, and nothing checks that the
 * template or third-part types match the document type.
 */
package com.drarotro.easycapture.core.template;

import com.drarotro.easycapture.core.model.part.ThirdPartType;

import java.util.ArrayList;
import java.util.List;

/** A document type with the generic template and third-part types it refers to, for export and import. */
public class DocumentTypeContainer {
    private DocumentType documentType;
    private Template template;
    /**
     * Starts as an empty list so a container without third-part types needs no null check, unless
     * the setter is given null.
     */
    private List<ThirdPartType> thirdPartTypes = new ArrayList<>();

    public DocumentType getDocumentType() {
        return documentType;
    }

    public void setDocumentType(DocumentType pDocumentType) {
        documentType = pDocumentType;
    }

    public Template getTemplate() {
        return template;
    }

    public void setTemplate(Template pTemplate) {
        template = pTemplate;
    }

    public List<ThirdPartType> getThirdPartTypes() {
        return thirdPartTypes;
    }

    public void setThirdPartTypes(List<ThirdPartType> pThirdPartTypes) {
        thirdPartTypes = pThirdPartTypes;
    }
}
