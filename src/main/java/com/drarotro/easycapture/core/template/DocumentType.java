package com.drarotro.easycapture.core.template;

import com.drarotro.easycapture.core.model.AOBObject;
import org.bson.types.ObjectId;

import java.util.ArrayList;
import java.util.List;

/** A kind of document (invoice, credit note...), collection "documentTypes". */
public class DocumentType extends AOBObject {
    private String name;
    private String description;
    private String ledgerType;
    private List<String> thirdPartTypes = new ArrayList<>();

    public DocumentType() {
    }

    public DocumentType(ObjectId pId, String pName, String pDescription, String pLedgerType, List<String> pThirdPartTypes) {
        setId(pId);
        name = pName;
        description = pDescription;
        ledgerType = pLedgerType;
        thirdPartTypes = pThirdPartTypes;
    }

    public String getName() {
        return name;
    }

    public void setName(String pName) {
        name = pName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String pDescription) {
        description = pDescription;
    }

    /** Id of the ledger type the documents of this type are booked in. */
    public String getLedgerType() {
        return ledgerType;
    }

    public void setLedgerType(String pLedgerType) {
        ledgerType = pLedgerType;
    }

    /** Ids of the third-part types found on documents of this type. */
    public List<String> getThirdPartTypes() {
        return thirdPartTypes;
    }

    public void setThirdPartTypes(List<String> pThirdPartTypes) {
        thirdPartTypes = pThirdPartTypes;
    }
}
