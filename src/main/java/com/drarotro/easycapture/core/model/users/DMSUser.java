/*
 * A user that also carries its user id on the DMS side.
 */
package com.drarotro.easycapture.core.model.users;

public class DMSUser extends OBUser {

    private String idDMSUser;

    public String getIdDMSUser() {
        return idDMSUser;
    }

    public void setIdDMSUser(String pIdDMSUser) {
        idDMSUser = pIdDMSUser;
    }
}
