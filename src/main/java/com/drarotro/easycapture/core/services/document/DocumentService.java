/*
 * Answers document list queries and releases edit locks for a host. getFilteredInvoiceDocs turns
 * each supplied filter into a MongoDB condition and ANDs them all. It then chooses a sort and a
 * page window and returns that page together with the total count of matches.
 */
package com.drarotro.easycapture.core.services.document;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDaoFactory;
import com.drarotro.easycapture.core.model.bean.DocumentInfoContainer;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.model.users.USER_DISPLAY;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;
import org.bson.conversions.Bson;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class DocumentService implements IDocumentService {
    private final DocumentBeanDao dao;

    @Inject
    public DocumentService(@Assisted HostContext pHostContext, DocumentBeanDaoFactory pDocumentBeanDaoFactory) {
        dao = pDocumentBeanDaoFactory.create(pHostContext);
    }

    private static boolean has(String pValue) {
        // Null, empty and "_" all mean "no filter", so has("_") is false.
        return pValue != null && !pValue.isEmpty() && !"_".equals(pValue);
    }

    @Override
    public DocumentInfoContainer getFilteredInvoiceDocs(OBUser pUser, int pLimit, int pPage, String pBuyer, String pDocumentType, String pState,
                                                        USER_DISPLAY pDisplay, String pText, String pSortField, boolean pInTrash) {
        List<Bson> filters = new ArrayList<>();
        // ne(true) also matches documents that have no inTrash field at all.
        filters.add(pInTrash ? Filters.eq("inTrash", true) : Filters.ne("inTrash", true));
        if (has(pBuyer)) {
            filters.add(Filters.eq("buyer.id", pBuyer));
        }
        if (pUser != null) {
            // Keeps only the buyer ids the user may access; documents with no buyer stay visible.
            // Because this is ANDed with the pBuyer filter, a requested buyer outside this list
            // yields no results.
            List<String> allowed = dao.getBuyerIds().stream().filter(pUser::canAccessBuyer).collect(Collectors.toList());
            filters.add(Filters.or(Filters.in("buyer.id", allowed), Filters.eq("buyer", null)));
        }
        if (has(pDocumentType)) {
            filters.add(Filters.eq("documentType", pDocumentType));
        }
        if (has(pState)) {
            filters.add(Filters.eq("state", pState));
        }
        if (has(pText)) {
            // quote makes the text literal, so "a.b" matches only "a.b", case-insensitively,
            // anywhere in fileName or text.
            String regex = Pattern.quote(pText);
            filters.add(Filters.or(Filters.regex("fileName", regex, "i"), Filters.regex("text", regex, "i")));
        }
        Bson filter = Filters.and(filters);
        Bson sort;
        if (has(pSortField)) {
            // "-creationDate" sorts creationDate descending; a name without the prefix sorts
            // ascending.
            sort = pSortField.startsWith("-") ? Sorts.descending(pSortField.substring(1)) : Sorts.ascending(pSortField);
        } else {
            sort = Sorts.descending(pInTrash ? "trashDate" : "creationDate");
        }
        // Negative limit and page are clamped to 0; with limit 20 and page 2 the query skips 40
        // and returns up to 20, while the count ignores paging.
        int limit = Math.max(pLimit, 0);
        return new DocumentInfoContainer(dao.find(filter, sort, limit * Math.max(pPage, 0), limit), dao.count(filter));
    }

    @Override
    public void unlockFromUser(String pLogin, String pSessionID) {
        // Both login and session id must match, so locks the same user holds in other sessions
        // remain.
        dao.unlock(Filters.and(Filters.eq("userEditingName", pLogin), Filters.eq("userEditingID", pSessionID)));
    }
}
