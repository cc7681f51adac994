package com.drarotro.easycapture.core.services.corporate;

import com.drarotro.easycapture.core.model.exceptions.OBAlreadyProcessingException;
import com.drarotro.easycapture.core.model.part.ThirdPartType;
import com.drarotro.easycapture.core.model.users.OBUser;
import org.bson.types.ObjectId;

import java.util.List;

public interface IThirdPartTypeService {
    Iterable<ThirdPartType> getAll();

    /** The third-part types linked to these document types; all of them when none is given. */
    List<ThirdPartType> getThirdPartTypes(String[] pDocumentTypeIDs);

    /** The third-part types of the buyer's third parts. */
    List<ThirdPartType> getThirdPartTypesByBuyer(ObjectId pBuyerID);

    void save(ThirdPartType pThirdPartType, OBUser pUser);

    /** Deletes the third-part type in the background (progression ThirdPartType), unlinking it from the document types. */
    void sendDelete(String pThirdPartTypeID, OBUser pUser, String pSessionID) throws OBAlreadyProcessingException;
}
