package com.drarotro.easycapture.core.template;

import com.drarotro.easycapture.core.business.document.builder.updatemessage.IndexUpdateMessageBundle;
import com.drarotro.easycapture.core.model.exceptions.OBIndexException;
import com.drarotro.easycapture.core.model.output.dms.type.DMSType;
import com.drarotro.easycapture.core.model.output.dms.type.DMSTypeBind;
import com.drarotro.easycapture.core.model.users.OBUser;

import java.util.List;

/** The generic index templates and the changes sent on any template. */
public interface ITemplateLoader {

    /** Adds to the generic template of the document type one index per metadata of the DMS type, and binds them. */
    DMSTypeBind addExtractorsFromDMSType(DMSType pDMSType, DocumentType pDocumentType);

    void createIndexTemplate(Template pTemplate);

    void deleteIndexTemplate(String pTemplateID);

    void editIndexTemplate(Template pTemplate);

    List<Template> getGenericTemplates();

    Template loadDefaultIndexesGenericTemplateByType(String pDocType);

    /** Gives the buyer's template the indexes of the generic one again. */
    void resetBuyerTemplate(String pBuyerID, String pParentID) throws OBIndexException;

    /** Removes the third part's own template: it uses its buyer's again. */
    void resetThirdPartTemplate(String pThirdPartID, String pParentID) throws OBIndexException;

    /**
     * Records the messages; with the last bundle, applies all those recorded to the template pTemplateID (parent id) of the
     * owner (a buyer for BUYER or GENERIC, a third part for THIRDPART, which then gets its own copy).
     */
    void updateMessages(IndexUpdateMessageBundle pBundle, OBUser pUser, String pSessionID, boolean pIsLast, String pUpdateType,
                        String pTemplateID, String pOwnerID) throws OBIndexException;

    /** Generic templates of document types that have a ledger type. */
    Iterable<Template> getAllGenericAccountingTemplate();

    boolean forceProgressionToResetFromUser(String pTokenUserID);

    /** Forgets the messages recorded and not yet applied. */
    void forceResetIndexUpdateLedger();
}
