/*
 * Holds the index template of one document type: a list of extractors that read named values from
 * document text, plus a detector, split and delete rules and a custom type. extract runs the
 * extractors in list order and keys their results by extractor id, and copy gives a detached
 * duplicate without id. The lists start empty and their setters turn null into an empty list, so
 * callers can iterate them without null checks.
 */
package com.drarotro.easycapture.core.template;

import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractor;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorImpl;
import com.drarotro.easycapture.core.business.document.builder.SimpleDocIndexExtractor;
import com.drarotro.easycapture.core.business.document.builder.detector.Detector;
import com.drarotro.easycapture.core.business.document.builder.rules.detector.DetectorRule;
import com.drarotro.easycapture.core.model.AOBObject;
import com.fasterxml.jackson.annotation.JsonIgnore;
import play.libs.Json;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Index template of a document type (collection "templates"). A generic template has buyerIDs [CAPTURE_GENERIC_CONSTANT]
 * and parentID = its own id; a buyer's copy keeps that parentID; a third part's customized copy also lists thirdPartIDs.
 * Several buyers (or third parts) listed share the template.
 */
public class Template extends AOBObject {
    /**
     * Buyer-id marker of a generic template; createIndexTemplate stores it as the only buyerIDs
     * entry, and generic templates are looked up by it.
     */
    public static final String GENERIC = "CAPTURE_GENERIC_CONSTANT";

    private String name;
    private String documentType;
    private String parentID;
    private List<String> buyerIDs = new ArrayList<>();
    private List<String> thirdPartIDs = new ArrayList<>();
    private List<DocIndexExtractor> extractors = new ArrayList<>();
    private Detector detector;
    private DetectorRule splitRule;
    private DetectorRule deleteRule;
    private CustomType customType;

    /** Applies every extractor to the text (pages separated by form feeds): extractor id -> value found (null if none). */
    public Map<String, String> extract(String pText) {
        // LinkedHashMap keeps extractor list order in the result; if two extractors share an id,
        // the later one's value replaces the earlier one's but keeps the first position.
        Map<String, String> values = new LinkedHashMap<>();
        for (DocIndexExtractor extractor : extractors) {
            values.put(extractor.getId(), extractor.extract(pText));
        }
        return values;
    }

    /** A copy without id. */
    public Template copy() {
        // The JSON round trip builds new lists and extractor objects, so later edits to the copy
        // do not reach this template; parentID and owner lists are copied too.
        Template copy = Json.fromJson(Json.toJson(this), Template.class);
        // The copy keeps everything but the source's id, so it no longer carries the source's
        // identity.
        copy.setId(null);
        return copy;
    }

    /**
     * Returns null when pID is null or no extractor has that id. Any match is cast to
     * DocIndexExtractorImpl, so extractors looked up here must be of that class.
     */
    public DocIndexExtractorImpl getExtractor(String pID) {
        return (DocIndexExtractorImpl) extractors.stream().filter(e -> pID != null && pID.equals(e.getId())).findFirst().orElse(null);
    }

    @JsonIgnore
    public List<SimpleDocIndexExtractor> getAllSimpleDocIndexExtractorWithoutArticles() {
        // Every extractor is cast to DocIndexExtractorImpl before filtering out article
        // extractors, so all of them must be of that class.
        return extractors.stream().map(e -> (DocIndexExtractorImpl) e).filter(e -> !e.isArticle()).collect(Collectors.toList());
    }

    public String getName() {
        return name;
    }

    public void setName(String pName) {
        name = pName;
    }

    /** Id of the DocumentType. */
    public String getDocumentType() {
        return documentType;
    }

    public void setDocumentType(String pDocumentType) {
        documentType = pDocumentType;
    }

    public String getParentID() {
        return parentID;
    }

    public void setParentID(String pParentID) {
        parentID = pParentID;
    }

    public List<String> getBuyerIDs() {
        return buyerIDs;
    }

    public void setBuyerIDs(List<String> pBuyerIDs) {
        // A non-null list is kept as given rather than copied, so the caller's later changes to it
        // show here; the other list setters work the same way.
        buyerIDs = pBuyerIDs == null ? new ArrayList<>() : pBuyerIDs;
    }

    public List<String> getThirdPartIDs() {
        return thirdPartIDs;
    }

    public void setThirdPartIDs(List<String> pThirdPartIDs) {
        thirdPartIDs = pThirdPartIDs == null ? new ArrayList<>() : pThirdPartIDs;
    }

    public List<DocIndexExtractor> getExtractors() {
        return extractors;
    }

    public void setExtractors(List<DocIndexExtractor> pExtractors) {
        extractors = pExtractors == null ? new ArrayList<>() : pExtractors;
    }

    public Detector getDetector() {
        return detector;
    }

    public void setDetector(Detector pDetector) {
        detector = pDetector;
    }

    public DetectorRule getSplitRule() {
        return splitRule;
    }

    public void setSplitRule(DetectorRule pSplitRule) {
        splitRule = pSplitRule;
    }

    public DetectorRule getDeleteRule() {
        return deleteRule;
    }

    public void setDeleteRule(DetectorRule pDeleteRule) {
        deleteRule = pDeleteRule;
    }

    public CustomType getCustomType() {
        return customType;
    }

    public void setCustomType(CustomType pCustomType) {
        customType = pCustomType;
    }
}
