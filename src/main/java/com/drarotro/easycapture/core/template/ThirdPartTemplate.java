/*
 * Holds the extractors that read indexes for one third-part type, identified by that type's id.
 * The list starts empty, and setting it to null gives an empty list, so callers can iterate it
 * without checking for null.
 */
package com.drarotro.easycapture.core.template;

import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractor;
import com.drarotro.easycapture.core.model.AOBObject;

import java.util.ArrayList;
import java.util.List;

/** The indexes read for the third parts of one third-part type (collection "thirdPartTemplates"). */
public class ThirdPartTemplate extends AOBObject {
    private String thirdPartTypeID;
    private List<DocIndexExtractor> extractors = new ArrayList<>();

    public String getThirdPartTypeID() {
        return thirdPartTypeID;
    }

    public void setThirdPartTypeID(String pThirdPartTypeID) {
        thirdPartTypeID = pThirdPartTypeID;
    }

    public List<DocIndexExtractor> getExtractors() {
        return extractors;
    }

    public void setExtractors(List<DocIndexExtractor> pExtractors) {
        extractors = pExtractors == null ? new ArrayList<>() : pExtractors;
    }
}
