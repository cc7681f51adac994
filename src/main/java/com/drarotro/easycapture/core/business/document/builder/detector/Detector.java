package com.drarotro.easycapture.core.business.document.builder.detector;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/** Words whose presence in a text recognises the template's documents. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Detector {
    private List<String> keywords = new ArrayList<>();

    public List<String> getKeywords() {
        return keywords;
    }

    public void setKeywords(List<String> pKeywords) {
        keywords = pKeywords;
    }
}
