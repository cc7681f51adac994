/*
 * Output details of a document: its identifier in the DMS, comments still waiting to be sent
 * there, and the standard outputs not yet processed.
 */
package com.drarotro.easycapture.core.model.bean;

import com.drarotro.easycapture.core.model.output.StandardOutput;
import com.drarotro.easycapture.core.model.output.dms.DMSComment;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/** Where a document has been or is to be sent. */
public class DocumentOutputs {
    private String idDMS;
    /**
     * Starts null, unlike pendingOutputs, so callers must check it for null.
     */
    private List<DMSComment> waitingCommentToBeSent;
    private List<StandardOutput> pendingOutputs = new ArrayList<>();

    /**
     * Without these annotations, Jackson would derive the name "iddms" from getIDDMS/setIDDMS.
     * They keep the JSON key "idDMS" for both reading and writing.
     */
    @JsonProperty("idDMS")
    public String getIDDMS() {
        return idDMS;
    }

    @JsonProperty("idDMS")
    public void setIDDMS(String pIdDMS) {
        idDMS = pIdDMS;
    }

    public List<DMSComment> getWaitingCommentToBeSent() {
        return waitingCommentToBeSent;
    }

    public void setWaitingCommentToBeSent(List<DMSComment> pComments) {
        waitingCommentToBeSent = pComments;
    }

    public List<StandardOutput> getPendingOutputs() {
        return pendingOutputs;
    }

    public void setPendingOutputs(List<StandardOutput> pOutputs) {
        pendingOutputs = pOutputs;
    }
}
