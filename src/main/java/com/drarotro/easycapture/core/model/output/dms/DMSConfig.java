/*
 * Holds the DMS connection settings together with the list of type binds and the list of input
 * folders. addDmsType replaces the bind of the same DMS type id. The list setters turn null into
 * an empty list, so both list getters always return a list, and it is the live list, not a copy.
 */
package com.drarotro.easycapture.core.model.output.dms;

import com.drarotro.easycapture.core.input.DMSFolderInputWay;
import com.drarotro.easycapture.core.model.AOBObject;
import com.drarotro.easycapture.core.model.output.dms.type.DMSTypeBind;

import java.util.ArrayList;
import java.util.List;

/** Address and credentials of the DMS, the DMS types bound to document types and the DMS folders read as inputs. */
public class DMSConfig extends AOBObject {

    private String url;
    private String login;
    private String password;
    private List<DMSTypeBind> dmsTypes = new ArrayList<>();
    private List<DMSFolderInputWay> inputs = new ArrayList<>();

    /** Adds the bind, replacing the one of the same DMS type. */
    public void addDmsType(DMSTypeBind pBind) {
        // Drops earlier binds whose idType equals the new one before appending, so adding type "A"
        // twice leaves only the later bind; binds with a null idType are never dropped, so they
        // can pile up.
        dmsTypes.removeIf(b -> b.getIdType() != null && b.getIdType().equals(pBind.getIdType()));
        dmsTypes.add(pBind);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String pUrl) {
        url = pUrl;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String pLogin) {
        login = pLogin;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String pPassword) {
        password = pPassword;
    }

    public List<DMSTypeBind> getDmsTypes() {
        return dmsTypes;
    }

    public void setDmsTypes(List<DMSTypeBind> pDmsTypes) {
        dmsTypes = pDmsTypes == null ? new ArrayList<>() : pDmsTypes;
    }

    public List<DMSFolderInputWay> getInputs() {
        return inputs;
    }

    public void setInputs(List<DMSFolderInputWay> pInputs) {
        inputs = pInputs == null ? new ArrayList<>() : pInputs;
    }
}
