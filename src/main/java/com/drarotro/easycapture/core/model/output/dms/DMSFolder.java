/*
 * Models a DMS folder, made empty or from its DMS id.
 */
package com.drarotro.easycapture.core.model.output.dms;

public class DMSFolder extends DMSItem {

    public DMSFolder() {
    }

    public DMSFolder(String pIdDMS) {
        setIDDMS(pIdDMS);
    }
}
