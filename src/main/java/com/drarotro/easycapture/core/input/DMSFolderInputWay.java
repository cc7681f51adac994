package com.drarotro.easycapture.core.input;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A DMS folder whose documents are absorbed into capture for a buyer. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DMSFolderInputWay {

    private String idFolder;
    private String buyerID;

    public String getIdFolder() {
        return idFolder;
    }

    public void setIdFolder(String pIdFolder) {
        idFolder = pIdFolder;
    }

    public String getBuyerID() {
        return buyerID;
    }

    public void setBuyerID(String pBuyerID) {
        buyerID = pBuyerID;
    }
}
