/*
 * Carries both sides of a task validation in one JSON shape: the caller fills the task, document,
 * outcome, comment and values, and the DMS reply fills status and step; unknown reply fields are
 * ignored.
 */
package com.drarotro.easycapture.core.model.output.dms.workflow;

import com.drarotro.easycapture.core.model.output.dms.metadatas.DMSMetadataValue;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/** The validation of a DMS workflow task: the outcome chosen, and the state of the task the DMS answers. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DMSTaskValidation {

    private String idTask;
    private String idDocument;
    private String outcome;
    private String comment;
    /**
     * Values sent with the validation as id and value pairs; starts empty, but setValues stores
     * null as given.
     */
    private List<DMSMetadataValue> values = new ArrayList<>();
    /**
     * Status and step stay null until set, for example by reading the DMS answer, so a request
     * built here has them null.
     */
    private String status;
    private String step;

    public String getIdTask() {
        return idTask;
    }

    public void setIdTask(String pIdTask) {
        idTask = pIdTask;
    }

    public String getIdDocument() {
        return idDocument;
    }

    public void setIdDocument(String pIdDocument) {
        idDocument = pIdDocument;
    }

    public String getOutcome() {
        return outcome;
    }

    public void setOutcome(String pOutcome) {
        outcome = pOutcome;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String pComment) {
        comment = pComment;
    }

    public List<DMSMetadataValue> getValues() {
        return values;
    }

    public void setValues(List<DMSMetadataValue> pValues) {
        values = pValues;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String pStatus) {
        status = pStatus;
    }

    public String getStep() {
        return step;
    }

    public void setStep(String pStep) {
        step = pStep;
    }
}
