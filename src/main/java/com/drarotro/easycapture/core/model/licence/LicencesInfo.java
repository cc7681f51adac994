/*
 * Summary of a host's licences: its computer id, the licence list, the allowed client count and
 * the connected client count. It is plain data; nothing here computes the counts.
 */
package com.drarotro.easycapture.core.model.licence;

import java.util.ArrayList;
import java.util.List;

/** The host's licences with the client count they allow (valid, unexpired ones) and the clients connected. */
public class LicencesInfo {
    private String computerID;
    /**
     * Has no setter; callers fill the list returned by getLicences.
     */
    private List<LicenceInfo> licences = new ArrayList<>();
    /**
     * Both counts default to 0 until set.
     */
    private int nbClientsAllowed;
    private int nbClientsConnected;

    public String getComputerID() {
        return computerID;
    }

    public void setComputerID(String pComputerID) {
        computerID = pComputerID;
    }

    public List<LicenceInfo> getLicences() {
        return licences;
    }

    public int getNbClientsAllowed() {
        return nbClientsAllowed;
    }

    public void setNbClientsAllowed(int pNbClientsAllowed) {
        nbClientsAllowed = pNbClientsAllowed;
    }

    public int getNbClientsConnected() {
        return nbClientsConnected;
    }

    public void setNbClientsConnected(int pNbClientsConnected) {
        nbClientsConnected = pNbClientsConnected;
    }
}
