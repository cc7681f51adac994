/*
 * Wraps a document's found index values so that one value can be looked up by its index id.
 */
package com.drarotro.easycapture.core.business.flatDetections;

import com.drarotro.easycapture.core.business.flatDetections.index.AIndexInfo;

import java.util.List;

/** The index values of a document, by index id. */
public class FlatDocumentIndexes {
    private final List<AIndexInfo> indexes;

    public FlatDocumentIndexes(List<AIndexInfo> pIndexes) {
        indexes = pIndexes;
    }

    public List<AIndexInfo> getIndexes() {
        return indexes;
    }

    public String getValue(String pIndexID) {
        // Returns the value of the first entry with that id, or null when no entry has it; a null
        // id throws, because equals is called on it.
        return indexes.stream().filter(i -> pIndexID.equals(i.getIndexID())).map(AIndexInfo::getValue).findFirst().orElse(null);
    }
}
