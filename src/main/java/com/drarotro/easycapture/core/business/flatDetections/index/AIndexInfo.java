/*
 * Base of an index's found value, pairing an index id with its text. Jackson reads the subclass
 * from "@type", defaults to IndexInfo when that property is absent, and ignores unknown
 * properties. FlatDocumentIndexes looks values up by indexID.
 */
package com.drarotro.easycapture.core.business.flatDetections.index;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/** The value found for one index of a document. */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "@type", defaultImpl = IndexInfo.class)
@JsonSubTypes({@JsonSubTypes.Type(value = IndexInfo.class, name = "IndexInfo")})
public abstract class AIndexInfo {
    private String indexID;
    private String value;

    public String getIndexID() {
        return indexID;
    }

    public void setIndexID(String pIndexID) {
        indexID = pIndexID;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String pValue) {
        value = pValue;
    }
}
