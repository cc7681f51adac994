package com.drarotro.easycapture.core.services.template;

import com.drarotro.easycapture.core.model.exceptions.OBAlreadyProcessingException;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.template.Template;

import java.util.List;

/** Templates of buyers and third parts (by parent id), and their sharing. */
public interface IAssociatedTemplateService {

    boolean isShared(String pTemplateID);

    /** Other third-part templates of the same parent whose third parts have names close to pThirdPartName. */
    List<Template> getSuggestedTemplate(String pThirdPartName, String pTemplateID, String pParentID, OBUser pUser, int pLimit);

    /** Moves the third parts of pTemplateToMerge onto pMainTemplateID; returns the shared template id (null if unknown). */
    String shareTemplate(String pMainTemplateID, String pTemplateToMerge);

    /** Gives the third part its own copy of the shared template; returns that copy's id. */
    String unshareTemplate(String pThirdPartID, String pSharedTemplateID);

    /** In the background: removes the buyer's templates of these parent ids (with its third parts' ones unless pKeepThirdParts); all of them for the generic buyer. */
    void sendDelete(String pBuyerID, List<String> pParentIDs, boolean pKeepThirdParts, OBUser pUser, String pSessionID) throws OBAlreadyProcessingException;

    /** Stores the template for the buyer (for the generic buyer, a copy for each buyer that lacks it). */
    void sendCreateTemplate(String pBuyerID, Template pTemplate, OBUser pUser, String pSessionID) throws OBAlreadyProcessingException;

    void sendEditTemplate(String pBuyerID, Template pTemplate, OBUser pUser, String pSessionID) throws OBAlreadyProcessingException;

    /** The third part's template, else its buyer's, else the generic one; null for an unknown third part. */
    Template loadIndexesByThirdPart(String pThirdPartID, String pParentID);

    void shareBuyerTemplates(String pBuyerSource, String pBuyerDestination, String pParentID);

    void unShareBuyerTemplates(String pBuyerID, String pParentID);
}
