/*
 * Declares the service for buyer and third-part templates identified by parent id: reads such as
 * isShared and loadIndexesByThirdPart, suggestions capped by pLimit, sharing between templates or
 * between buyers, and the send operations that change templates.
 */
package com.drarotro.easycapture.core.services.template;

import com.drarotro.easycapture.core.model.exceptions.OBAlreadyProcessingException;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.template.Template;

import java.util.List;

/** Templates of buyers and third parts (by parent id), and their sharing. */
public interface IAssociatedTemplateService {

    boolean isShared(String pTemplateID);

    List<Template> getSuggestedTemplate(String pThirdPartName, String pTemplateID, String pParentID, OBUser pUser, int pLimit);

    String shareTemplate(String pMainTemplateID, String pTemplateToMerge);

    String unshareTemplate(String pThirdPartID, String pSharedTemplateID);

    /**
     * sendDelete, sendCreateTemplate and sendEditTemplate all carry the acting user and a session
     * id and declare OBAlreadyProcessingException, so callers must catch or rethrow it.
     */
    void sendDelete(String pBuyerID, List<String> pParentIDs, boolean pKeepThirdParts, OBUser pUser, String pSessionID) throws OBAlreadyProcessingException;

    void sendCreateTemplate(String pBuyerID, Template pTemplate, OBUser pUser, String pSessionID) throws OBAlreadyProcessingException;

    void sendEditTemplate(String pBuyerID, Template pTemplate, OBUser pUser, String pSessionID) throws OBAlreadyProcessingException;

    Template loadIndexesByThirdPart(String pThirdPartID, String pParentID);

    void shareBuyerTemplates(String pBuyerSource, String pBuyerDestination, String pParentID);

    void unShareBuyerTemplates(String pBuyerID, String pParentID);
}
