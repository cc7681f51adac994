package com.drarotro.easycapture.core.services.template;

import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractor;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.template.ThirdPartTemplate;

import java.util.List;

public interface IThirdPartTemplateService {

    /** The template of the third-part type, made empty the first time; null for an unknown type. */
    ThirdPartTemplate loadByThirdPartType(String pThirdPartTypeID);

    /** Adds or replaces (same id) the index; returns the template, or null if unknown. */
    ThirdPartTemplate editIndex(String pTemplateID, DocIndexExtractor pExtractor, OBUser pUser);

    boolean deleteIndex(String pTemplateID, String pExtractorID, OBUser pUser);

    /** Templates of the third-part types the buyer's third parts have. */
    List<ThirdPartTemplate> getFromBuyer(String pBuyerID);
}
