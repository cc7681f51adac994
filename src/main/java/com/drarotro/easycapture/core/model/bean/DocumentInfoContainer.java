package com.drarotro.easycapture.core.model.bean;

import java.util.List;

/** One page of documents and the number of documents matching the filter. */
public class DocumentInfoContainer {
    private final List<DocumentBean> documents;
    private final long count;

    public DocumentInfoContainer(List<DocumentBean> pDocuments, long pCount) {
        documents = pDocuments;
        count = pCount;
    }

    public List<DocumentBean> getDocuments() {
        return documents;
    }

    public long getCount() {
        return count;
    }
}
