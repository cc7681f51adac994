/*
 * Keeps keywords per buyer and template in the keywords collection, one record per keyword.
 * Lookup, replacement and deletion for a named buyer match buyerID and templateID together;
 * deletion for the generic buyer matches the template alone.
 */
package com.drarotro.easycapture.core.services.keyword;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.ADao;
import com.drarotro.easycapture.core.model.part.keyword.TemplateKeyword;
import com.drarotro.easycapture.core.model.part.keyword.interfaces.ITemplateKeyword;
import com.drarotro.easycapture.core.template.Template;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Filters;
import org.bson.conversions.Bson;

import java.util.ArrayList;
import java.util.List;

public class TemplateKeywordService implements ITemplateKeywordService {

    private final ADao<TemplateKeyword> dao;

    @Inject
    public TemplateKeywordService(@Assisted HostContext pHostContext) {
        // The empty braces make an anonymous subclass of ADao.
        dao = new ADao<TemplateKeyword>(pHostContext, "keywords", TemplateKeyword.class) {
        };
    }

    private static Bson filter(String pBuyerID, String pTemplateID) {
        return Filters.and(Filters.eq("buyerID", pBuyerID), Filters.eq("templateID", pTemplateID));
    }

    @Override
    public void deleteKeywordsFromParentID(String pBuyerID, String pTemplateID) {
        dao.deleteMany(Template.GENERIC.equals(pBuyerID) ? Filters.eq("templateID", pTemplateID) : filter(pBuyerID, pTemplateID));
    }

    @Override
    public void updateBuyerKeyword(String pBuyerID, String pTemplateID, List<ITemplateKeyword> pKeywords) {
        // Replaces rather than merges: the old keywords of that buyer and template go first, then
        // one record per given keyword is saved with only its value copied; an empty list leaves
        // none.
        dao.deleteMany(filter(pBuyerID, pTemplateID));
        for (ITemplateKeyword keyword : pKeywords) {
            TemplateKeyword stored = new TemplateKeyword();
            stored.setBuyerID(pBuyerID);
            stored.setTemplateID(pTemplateID);
            stored.setValue(keyword.getValue());
            dao.save(stored);
        }
    }

    @Override
    public List<ITemplateKeyword> getKeywordsByTemplateID(String pBuyerID, String pTemplateID) {
        // Copied into a new ArrayList for the caller.
        return new ArrayList<>(dao.find(filter(pBuyerID, pTemplateID)));
    }
}
