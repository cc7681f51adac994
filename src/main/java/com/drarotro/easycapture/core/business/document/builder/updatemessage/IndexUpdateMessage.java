package com.drarotro.easycapture.core.business.document.builder.updatemessage;

/** One change to a template: the key says what changes, indexUpdateId names the index, value is the new data. */
public class IndexUpdateMessage {
    private final IndexUpdateMessageKey indexUpdateMessageKey;
    private final String indexUpdateId;
    private final Object value;

    public IndexUpdateMessage(IndexUpdateMessageKey pKey, String pIndexUpdateId, Object pValue) {
        indexUpdateMessageKey = pKey;
        indexUpdateId = pIndexUpdateId;
        value = pValue;
    }

    public IndexUpdateMessageKey getIndexUpdateMessageKey() {
        return indexUpdateMessageKey;
    }

    public String getIndexUpdateId() {
        return indexUpdateId;
    }

    public Object getValue() {
        return value;
    }
}
