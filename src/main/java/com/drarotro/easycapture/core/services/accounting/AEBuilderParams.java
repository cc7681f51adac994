package com.drarotro.easycapture.core.services.accounting;

import com.drarotro.easycapture.core.accounting.entries.TemplateAEPart;
import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;
import com.drarotro.easycapture.core.model.users.OBUser;

import java.util.List;

/** Inputs of an account entry build ("" ids count as absent). */
public class AEBuilderParams {

    final String idDocument;
    final FlatDocumentIndexes flatDoc;
    final String buyerID;
    final String thirdPartID;
    final String parentTemplateID;
    final List<TemplateAEPart> templateAEParts;
    final OBUser user;

    AEBuilderParams(String pIdDocument, FlatDocumentIndexes pFlatDoc, String pBuyerID, String pThirdPartID, String pParentTemplateID,
                    List<TemplateAEPart> pTemplateAEParts, OBUser pUser) {
        idDocument = emptyToNull(pIdDocument);
        flatDoc = pFlatDoc;
        buyerID = emptyToNull(pBuyerID);
        thirdPartID = emptyToNull(pThirdPartID);
        parentTemplateID = emptyToNull(pParentTemplateID);
        templateAEParts = pTemplateAEParts;
        user = pUser;
    }

    private static String emptyToNull(String pValue) {
        return pValue == null || pValue.isEmpty() ? null : pValue;
    }
}
