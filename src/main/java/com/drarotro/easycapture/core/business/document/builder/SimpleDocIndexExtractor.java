/*
 * Base of the index extractors, holding an index's id and name; Jackson ignores unknown JSON
 * properties when reading it, so extra stored fields do not make deserialization fail.
 */
package com.drarotro.easycapture.core.business.document.builder;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SimpleDocIndexExtractor {
    private String id;
    private String docIndexName;

    public String getId() {
        return id;
    }

    public void setId(String pId) {
        id = pId;
    }

    public String getDocIndexName() {
        return docIndexName;
    }

    public void setDocIndexName(String pDocIndexName) {
        docIndexName = pDocIndexName;
    }
}
