package com.drarotro.easycapture.core.business.document.builder.rules.detector;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A page matching this regular expression starts a new document (split rule) or is removed (delete rule). */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DetectorRule {
    private String regex;

    public String getRegex() {
        return regex;
    }

    public void setRegex(String pRegex) {
        regex = pRegex;
    }
}
