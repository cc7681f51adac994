package com.drarotro.easycapture.core.services.keyword;

import com.drarotro.easycapture.core.model.part.keyword.interfaces.ITemplateKeyword;

import java.util.List;

/** Keywords of a buyer on a template (by the template's parent id). */
public interface ITemplateKeywordService {

    /** For the generic buyer, removes the template's keywords of every buyer. */
    void deleteKeywordsFromParentID(String pBuyerID, String pTemplateID);

    void updateBuyerKeyword(String pBuyerID, String pTemplateID, List<ITemplateKeyword> pKeywords);

    List<ITemplateKeyword> getKeywordsByTemplateID(String pBuyerID, String pTemplateID);
}
