/*
 * Models a DMS document: the id, name and parent from DMSItem plus its DMS type id, its task id
 * and a list of metadata values.
 */
package com.drarotro.easycapture.core.model.output.dms;

import com.drarotro.easycapture.core.model.output.dms.metadatas.DMSMetadataValue;

import java.util.ArrayList;
import java.util.List;

public class DMSDocument extends DMSItem {

    private String idType;
    private String idTask;
    /**
     * Starts empty, but setValues stores its argument as is, so after setValues(null) getValues
     * returns null.
     */
    private List<DMSMetadataValue> values = new ArrayList<>();

    public String getIdType() {
        return idType;
    }

    public void setIdType(String pIdType) {
        idType = pIdType;
    }

    /** The open workflow task of the document, if any. */
    public String getIdTask() {
        return idTask;
    }

    public void setIdTask(String pIdTask) {
        idTask = pIdTask;
    }

    public List<DMSMetadataValue> getValues() {
        return values;
    }

    public void setValues(List<DMSMetadataValue> pValues) {
        values = pValues;
    }
}
