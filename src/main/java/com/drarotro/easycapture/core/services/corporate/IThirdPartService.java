package com.drarotro.easycapture.core.services.corporate;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.entries.TemplateAccountEntry;
import com.drarotro.easycapture.core.model.Autocomplete;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.users.OBUser;

import java.net.UnknownHostException;
import java.util.List;

/** Third parts not deleted; "_" in a search argument means no filter, nbMax -1 no limit, page counts from 0. */
public interface IThirdPartService {

    long countThirdParts(String pBuyerID, String pTextToSearch, Autocomplete.SearchMode pSearchMode, String pType);

    List<ThirdPart> getThirdParts(String pBuyerID, String pTextToSearch, int pNbMax, Autocomplete.SearchMode pSearchMode, String pType,
                                  int pPage, String pSortField);

    ThirdPart getThirdPartById(String pThirdPartID);

    ThirdPart changeTemplateAccountEntry(String pThirdPartID, List<TemplateAccountEntry> pTemplateAccountEntries);

    ThirdPart getThirdPartsFiltered(String pBuyerID, String pName, String pPartType);

    ThirdPart addThirdPart(ThirdPart pThirdPart);

    /** Marks it deleted, or removes it with its own templates. */
    boolean removeThirdPart(HostContext pHostContext, String pThirdPartID, boolean pDeletePermanently) throws UnknownHostException;

    /** Gives the third part's own template (id or parent id pTemplateID) the indexes of its buyer's again. */
    boolean resetCustomizedIndexZone(String pTemplateID, OBUser pUser, String pThirdPartID);

    boolean resetOneCustomizedIndexZone(String pTemplateID, OBUser pUser, String pThirdPartID, String pIndexID);

    void updateDiscountRateGeneration(List<String> pBuyerIDs, boolean pApplyDiscountRate);
}
