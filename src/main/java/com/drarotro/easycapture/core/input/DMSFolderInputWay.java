package com.drarotro.easycapture.core.input;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Objects;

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

    @Override
    public boolean equals(Object pOther) {
        return pOther instanceof DMSFolderInputWay && Objects.equals(idFolder, ((DMSFolderInputWay) pOther).idFolder)
                && Objects.equals(buyerID, ((DMSFolderInputWay) pOther).buyerID);
    }

    @Override
    public int hashCode() {
        return Objects.hash(idFolder, buyerID);
    }
}
