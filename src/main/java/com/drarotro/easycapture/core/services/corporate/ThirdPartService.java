/*
 * Stores third parts in the host's "thirdParts" collection and edits the templates linked to them
 * through TemplateDao. Searches and counts share one filter builder, so a count always matches the
 * pages the same arguments return. Removal is either a soft delete flag or a hard delete that
 * first detaches the third part from its templates. The index-zone resets copy extractors from the
 * buyer's template into the third part's own template, which templatePair locates.
 */
package com.drarotro.easycapture.core.services.corporate;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.accounting.entries.TemplateAccountEntry;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractor;
import com.drarotro.easycapture.core.dao.ADao;
import com.drarotro.easycapture.core.model.Autocomplete;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.template.TemplateDao;
import com.drarotro.easycapture.core.template.Template;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;
import org.bson.conversions.Bson;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class ThirdPartService implements IThirdPartService {

    /**
     * Anonymous ADao subclass bound to the "thirdParts" collection of this host.
     */
    private final ADao<ThirdPart> dao;
    private final TemplateDao templates;

    @Inject
    public ThirdPartService(@Assisted HostContext pHostContext) {
        dao = new ADao<ThirdPart>(pHostContext, "thirdParts", ThirdPart.class) {
        };
        templates = new TemplateDao(pHostContext);
    }

    /**
     * Null, empty and "_" all count as "no filter", which is how the interface defines "_".
     */
    private static boolean set(String pValue) {
        return pValue != null && !pValue.isEmpty() && !"_".equals(pValue);
    }

    /**
     * Starts from deleted != true; in MongoDB this also matches documents that lack the field.
     * Other conditions are added only for arguments that are set, and all of them are ANDed.
     */
    private static Bson filter(String pBuyerID, String pTextToSearch, Autocomplete.SearchMode pSearchMode, String pType) {
        List<Bson> filters = new ArrayList<>();
        filters.add(Filters.ne("deleted", true));
        if (set(pBuyerID)) {
            filters.add(Filters.eq("buyerID", pBuyerID));
        }
        if (set(pTextToSearch)) {
            // Pattern.quote makes the search literal and CASE_INSENSITIVE ignores case; START_WITH
            // anchors at "^", any other mode matches anywhere. For example "ab.c" with START_WITH
            // matches "AB.cd" but not "xab.c" or "abXc".
            filters.add(Filters.regex("name", Pattern.compile((pSearchMode == Autocomplete.SearchMode.START_WITH ? "^" : "")
                                                              + Pattern.quote(pTextToSearch), Pattern.CASE_INSENSITIVE)));
        }
        if (set(pType)) {
            filters.add(Filters.eq("partType", pType));
        }
        return Filters.and(filters);
    }

    @Override
    public long countThirdParts(String pBuyerID, String pTextToSearch, Autocomplete.SearchMode pSearchMode, String pType) {
        // Uses the same filter as getThirdParts, so the total agrees with the paged results.
        return dao.count(filter(pBuyerID, pTextToSearch, pSearchMode, pType));
    }

    @Override
    public List<ThirdPart> getThirdParts(String pBuyerID, String pTextToSearch, int pNbMax, Autocomplete.SearchMode pSearchMode, String pType,
                                         int pPage, String pSortField) {
        // A negative max such as -1 becomes 0, and the skip is then 0 too; a negative page counts
        // as page 0. For example, max 20 and page 2 skip 40 and return up to 20, sorted ascending
        // by pSortField or else by "name".
        int limit = Math.max(pNbMax, 0);
        return dao.find(filter(pBuyerID, pTextToSearch, pSearchMode, pType), Sorts.ascending(set(pSortField) ? pSortField : "name"),
                        limit * Math.max(pPage, 0), limit);
    }

    @Override
    public ThirdPart getThirdPartById(String pThirdPartID) {
        return dao.getById(pThirdPartID);
    }

    @Override
    public ThirdPart changeTemplateAccountEntry(String pThirdPartID, List<TemplateAccountEntry> pTemplateAccountEntries) {
        // Returns null for an unknown id. Otherwise the whole entry list is replaced and the saved
        // document is returned.
        ThirdPart thirdPart = dao.getById(pThirdPartID);
        if (thirdPart == null) {
            return null;
        }
        thirdPart.setTemplateAccountEntry(pTemplateAccountEntries);
        return dao.save(thirdPart);
    }

    @Override
    public ThirdPart getThirdPartsFiltered(String pBuyerID, String pName, String pPartType) {
        // Exact and case-sensitive match on name, buyer and type, skipping deleted parts; findOne
        // gives a single result even if several match.
        return dao.findOne(Filters.and(Filters.ne("deleted", true), Filters.eq("buyerID", pBuyerID), Filters.eq("name", pName),
                                       Filters.eq("partType", pPartType)));
    }

    @Override
    public ThirdPart addThirdPart(ThirdPart pThirdPart) {
        // Saves as given; there is no duplicate check here, unlike the name search above.
        return dao.save(pThirdPart);
    }

    @Override
    public boolean removeThirdPart(HostContext pHostContext, String pThirdPartID, boolean pDeletePermanently) throws UnknownHostException {
        // An unknown id gives false in both modes.
        ThirdPart thirdPart = dao.getById(pThirdPartID);
        if (thirdPart == null) {
            return false;
        }
        // A soft delete only sets the flag. The part then disappears from the searches here but
        // its templates are kept.
        if (!pDeletePermanently) {
            thirdPart.setDeleted(true);
            dao.save(thirdPart);
            return true;
        }
        // Filters.eq on the array field matches every template whose thirdPartIDs contains this
        // id.
        for (Template template : templates.find(Filters.eq("thirdPartIDs", pThirdPartID))) {
            template.getThirdPartIDs().remove(pThirdPartID);
            // A template shared with other parts is kept without this id; one left with no parts
            // is deleted. For example ["a","b"] minus "a" is saved as ["b"], while ["a"] minus "a"
            // is deleted.
            if (template.getThirdPartIDs().isEmpty()) {
                templates.delete(template.getId());
            } else {
                templates.save(template);
            }
        }
        // The third part is deleted only after all its templates have been detached.
        return dao.delete(thirdPart.getId());
    }

    /** The third part's own template and its buyer's one, or null. */
    private Template[] templatePair(String pTemplateID, String pThirdPartID) {
        // Each lookup depends on the one before, so a missing part, own template or buyer template
        // gives null. The buyer template is resolved from the part's buyer id and the own
        // template's parent id.
        ThirdPart thirdPart = dao.getById(pThirdPartID);
        Template own = thirdPart == null ? null : templates.getThirdPartTemplate(pThirdPartID, pTemplateID);
        Template base = own == null ? null : templates.resolve(thirdPart.getBuyerID(), null, own.getParentID());
        return base == null ? null : new Template[]{own, base};
    }

    @Override
    public boolean resetCustomizedIndexZone(String pTemplateID, OBUser pUser, String pThirdPartID) {
        Template[] pair = templatePair(pTemplateID, pThirdPartID);
        if (pair == null) {
            return false;
        }
        // The whole extractor list is replaced with the buyer template's list, which drops every
        // customised zone at once.
        pair[0].setExtractors(pair[1].getExtractors());
        templates.save(pair[0]);
        return true;
    }

    @Override
    public boolean resetOneCustomizedIndexZone(String pTemplateID, OBUser pUser, String pThirdPartID, String pIndexID) {
        Template[] pair = templatePair(pTemplateID, pThirdPartID);
        // Gives false when the pair is missing or the buyer template has no extractor with this
        // index id.
        DocIndexExtractor original = pair == null ? null : pair[1].getExtractor(pIndexID);
        if (original == null) {
            return false;
        }
        List<DocIndexExtractor> extractors = pair[0].getExtractors();
        // Removes every extractor with this id, then appends the buyer's one, so the reset zone
        // moves to the end of the list.
        extractors.removeIf(e -> pIndexID.equals(e.getId()));
        extractors.add(original);
        templates.save(pair[0]);
        return true;
    }

    @Override
    public void updateDiscountRateGeneration(List<String> pBuyerIDs, boolean pApplyDiscountRate) {
        // There is no deleted filter, so soft-deleted parts are updated too. An empty id list
        // matches nothing, and each part is saved separately.
        for (ThirdPart thirdPart : dao.find(Filters.in("buyerID", pBuyerIDs))) {
            thirdPart.setDiscountRateGeneration(pApplyDiscountRate);
            dao.save(thirdPart);
        }
    }
}
