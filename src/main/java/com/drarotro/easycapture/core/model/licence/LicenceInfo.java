/*
 * Stored licence record: the parsed terms sit next to the raw licence text and its signature. The
 * class itself checks nothing; it only holds the values.
 */
package com.drarotro.easycapture.core.model.licence;

import com.drarotro.easycapture.core.model.AOBObject;

import java.util.Date;

/**
 * A licence granted by the licence server (collection "licences"). Its terms come from the signed text "licence"
 * (JSON with activationKey, computerID, nbClients, expirationDate, birthDate), checked against "signature".
 */
public class LicenceInfo extends AOBObject {
    private String activationKey;
    private String computerID;
    /**
     * Number of clients this licence grants; 0 when unset.
     */
    private int nbClients;
    private Date expirationDate;
    private Date birthDate;
    /**
     * Plain counter, 0 by default; nothing here changes it.
     */
    private int yearlyCounter;
    /**
     * Raw signed text; changing it without a matching signature breaks the check described above.
     */
    private String licence;
    private String signature;

    public String getActivationKey() {
        return activationKey;
    }

    public void setActivationKey(String pActivationKey) {
        activationKey = pActivationKey;
    }

    public String getComputerID() {
        return computerID;
    }

    public void setComputerID(String pComputerID) {
        computerID = pComputerID;
    }

    public int getNbClients() {
        return nbClients;
    }

    public void setNbClients(int pNbClients) {
        nbClients = pNbClients;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date pExpirationDate) {
        expirationDate = pExpirationDate;
    }

    public Date getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(Date pBirthDate) {
        birthDate = pBirthDate;
    }

    public int getYearlyCounter() {
        return yearlyCounter;
    }

    public void setYearlyCounter(int pYearlyCounter) {
        yearlyCounter = pYearlyCounter;
    }

    public String getLicence() {
        return licence;
    }

    public void setLicence(String pLicence) {
        licence = pLicence;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String pSignature) {
        signature = pSignature;
    }
}
