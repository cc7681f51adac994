/*
 * Reads index templates from the templates collection and picks the one that applies to a
 * document. getBuyerTemplates and getThirdPartTemplate query by owner, and resolve chains them:
 * the third part's own template first, then the buyer's, then the one stored under
 * Template.GENERIC.
 */
package com.drarotro.easycapture.core.services.template;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.ADao;
import com.drarotro.easycapture.core.template.Template;
import com.mongodb.client.model.Filters;

import java.util.List;
import java.util.stream.Collectors;

/** Index templates, collection "templates" (see Template for the buyer / third part layout). */
public class TemplateDao extends ADao<Template> {

    public TemplateDao(HostContext pHostContext) {
        super(pHostContext, "templates", Template.class);
    }

    /**
     * Filters.eq on buyerIDs matches a document whose value equals the id or, for an array,
     * contains it; templates with any third-part id are dropped, so only the buyer's own ones
     * remain.
     */
    public List<Template> getBuyerTemplates(String pBuyerID) {
        return find(Filters.eq("buyerIDs", pBuyerID)).stream().filter(t -> t.getThirdPartIDs().isEmpty()).collect(Collectors.toList());
    }

    /**
     * A null pParentID always gives null; with several matches, the first in query order wins.
     */
    public Template getBuyerTemplate(String pBuyerID, String pParentID) {
        return getBuyerTemplates(pBuyerID).stream().filter(t -> pParentID != null && pParentID.equals(t.getParentID())).findFirst().orElse(null);
    }

    /** The third part's own template with that parent id (or that id). */
    public Template getThirdPartTemplate(String pThirdPartID, String pParentID) {
        return find(Filters.eq("thirdPartIDs", pThirdPartID)).stream()
                .filter(t -> pParentID != null && (pParentID.equals(t.getParentID()) || pParentID.equals(t.getIdString()))).findFirst().orElse(null);
    }

    /**
     * Example: third part T has no template for parent P but buyer B does, so resolve(B, T, P)
     * returns B's; if neither has one, the result is the generic template for P, or null.
     */
    public Template resolve(String pBuyerID, String pThirdPartID, String pParentID) {
        Template template = pThirdPartID == null ? null : getThirdPartTemplate(pThirdPartID, pParentID);
        if (template == null && pBuyerID != null) {
            template = getBuyerTemplate(pBuyerID, pParentID);
        }
        return template != null ? template : getBuyerTemplate(Template.GENERIC, pParentID);
    }
}
