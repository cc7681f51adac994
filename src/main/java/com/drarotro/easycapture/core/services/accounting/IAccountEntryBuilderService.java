/*
 * Contract for turning a document's captured index values into account entries. build collects the
 * inputs once. generateAccountEntry, getLabelFromFormat and autoApplyAnalyticalBreakdown all work
 * from the AEBuilderParams that build returns.
 */
package com.drarotro.easycapture.core.services.accounting;

import com.drarotro.easycapture.core.accounting.accountingEnvironment.Ledger;
import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.accounting.entries.AccountEntryLine;
import com.drarotro.easycapture.core.accounting.entries.TemplateAEPart;
import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;
import com.drarotro.easycapture.core.model.users.OBUser;

import java.util.List;

public interface IAccountEntryBuilderService {

    AEBuilderParams build(String pIdDocument, FlatDocumentIndexes pFlatDoc, String pBuyerID, String pThirdPartID, String pParentTemplateID,
                          List<TemplateAEPart> pTemplateAEParts, OBUser pUser);

    /**
     * The implementation returns null when no entry can be made, else the saved entries.
     */
    List<AccountEntry> generateAccountEntry(AEBuilderParams pParams);

    String getLabelFromFormat(AEBuilderParams pParams, Ledger pLedger, String pCurrentIndexID, int pCurrentIndexIDUnit, boolean pIsDiscountRateGeneration);

    void autoApplyAnalyticalBreakdown(AEBuilderParams pParams, AccountEntryLine pLine);
}
