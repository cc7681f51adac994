package com.drarotro.easycapture.core.template;

import com.drarotro.easycapture.core.business.document.builder.updatemessage.IndexUpdateMessageBundle;
import com.drarotro.easycapture.core.model.exceptions.OBIndexException;
import com.drarotro.easycapture.core.model.output.dms.type.DMSType;
import com.drarotro.easycapture.core.model.output.dms.type.DMSTypeBind;
import com.drarotro.easycapture.core.model.users.OBUser;

import java.util.List;

/** The generic index templates and the changes sent on any template. */
public interface ITemplateLoader {

    DMSTypeBind addExtractorsFromDMSType(DMSType pDMSType, DocumentType pDocumentType);

    void createIndexTemplate(Template pTemplate);

    void deleteIndexTemplate(String pTemplateID);

    void editIndexTemplate(Template pTemplate);

    List<Template> getGenericTemplates();

    Template loadDefaultIndexesGenericTemplateByType(String pDocType);

    void resetBuyerTemplate(String pBuyerID, String pParentID) throws OBIndexException;

    void resetThirdPartTemplate(String pThirdPartID, String pParentID) throws OBIndexException;

    /**
     * Records the messages; with the last bundle, applies all those recorded to the template pTemplateID (parent id) of the
     * owner (a buyer for BUYER or GENERIC, a third part for THIRDPART, which then gets its own copy).
     */
    void updateMessages(IndexUpdateMessageBundle pBundle, OBUser pUser, String pSessionID, boolean pIsLast, String pUpdateType,
                        String pTemplateID, String pOwnerID) throws OBIndexException;

    Iterable<Template> getAllGenericAccountingTemplate();

    boolean forceProgressionToResetFromUser(String pTokenUserID);

    void forceResetIndexUpdateLedger();
}
