package com.drarotro.easycapture.core.services.accounting;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.accountingEnvironment.Ledger;
import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.accounting.entries.AccountEntryLine;
import com.drarotro.easycapture.core.accounting.entries.TemplateAEPart;
import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.List;

public class AccountEntryBuilderService implements IAccountEntryBuilderService {

    @Inject
    public AccountEntryBuilderService(@Assisted HostContext pHostContext) {
    }

    @Override
    public AEBuilderParams build(String pIdDocument, FlatDocumentIndexes pFlatDoc, String pBuyerID, String pThirdPartID, String pParentTemplateID,
                                 List<TemplateAEPart> pTemplateAEParts, OBUser pUser) {
        return new AEBuilderParams(pIdDocument, pFlatDoc, pBuyerID, pThirdPartID, pParentTemplateID, pTemplateAEParts, pUser);
    }

    @Override
    public List<AccountEntry> generateAccountEntry(AEBuilderParams pParams) {
        throw new UnsupportedOperationException("J42");
    }

    @Override
    public String getLabelFromFormat(AEBuilderParams pParams, Ledger pLedger, String pCurrentIndexID, int pCurrentIndexIDUnit, boolean pIsDiscountRateGeneration) {
        throw new UnsupportedOperationException("J42");
    }

    @Override
    public void autoApplyAnalyticalBreakdown(AEBuilderParams pParams, AccountEntryLine pLine) {
        throw new UnsupportedOperationException("J42");
    }
}
