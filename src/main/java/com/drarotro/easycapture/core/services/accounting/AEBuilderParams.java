package com.drarotro.easycapture.core.services.accounting;

import com.drarotro.easycapture.core.accounting.entries.TemplateAEPart;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.users.OBUser;

import java.util.List;
import java.util.Map;

/** What an account entry build gathered: the document, its index values by id, the buyer, the third part and the template parts. */
public class AEBuilderParams {

    final DocumentBean document;
    final Map<String, String> indexes;
    final Buyer buyer;
    final ThirdPart thirdPart;
    final List<TemplateAEPart> templateAEParts;
    final OBUser user;

    AEBuilderParams(DocumentBean pDocument, Map<String, String> pIndexes, Buyer pBuyer, ThirdPart pThirdPart, List<TemplateAEPart> pTemplateAEParts, OBUser pUser) {
        document = pDocument;
        indexes = pIndexes;
        buyer = pBuyer;
        thirdPart = pThirdPart;
        templateAEParts = pTemplateAEParts;
        user = pUser;
    }
}
