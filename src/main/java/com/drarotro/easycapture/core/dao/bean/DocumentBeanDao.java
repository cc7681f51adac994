package com.drarotro.easycapture.core.dao.bean;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.ADao;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.Updates;
import org.bson.Document;
import org.bson.conversions.Bson;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class DocumentBeanDao extends ADao<DocumentBean> {

    /**
     * With Guice assisted injection, the HostContext is the argument given to
     * DocumentBeanDaoFactory.create, not a bound instance.
     */
    @Inject
    public DocumentBeanDao(@Assisted HostContext pHostContext) {
        super(pHostContext, "documents", DocumentBean.class);
    }

    /** Unlocks the documents matching the filter; returns how many were unlocked. */
    public int unlock(Bson pFilter) {
        // The caller's filter is combined with locked == true, so only documents that are actually
        // locked are counted. Each one gets locked set to false and the three editing fields
        // cleared. The modified count is cast to int. Example: if the filter matches 5 documents
        // and 2 of them are locked, the result is 2.
        return (int) collection.updateMany(Filters.and(Filters.eq("locked", true), pFilter), Updates.combine(Updates.set("locked", false),
                Updates.set("userEditingID", null), Updates.set("userEditingIDUser", null), Updates.set("userEditingName", null))).getModifiedCount();
    }

    public int unlockDocuments() {
        // An empty Document filter matches everything, so every locked document in the collection
        // is released.
        return unlock(new Document());
    }

    /** Puts in ERROR the documents whose state is missing or unknown. */
    public int pushInvalidDocumentStateInError() {
        // The names of all six DocumentState values. MongoDB $nin also matches documents that have
        // no "state" field, so missing states are caught as well.
        List<String> states = Arrays.stream(DocumentState.values()).map(Enum::name).collect(Collectors.toList());
        // stateDate is written as epoch milliseconds from System.currentTimeMillis.
        return (int) collection.updateMany(Filters.nin("state", states), Updates.combine(Updates.set("state", DocumentState.ERROR.name()),
                Updates.set("stateDate", System.currentTimeMillis()))).getModifiedCount();
    }

    public List<String> getBuyerIds() {
        // Distinct "buyer.id" values across all documents, read as Strings and copied into a
        // mutable list.
        return collection.distinct("buyer.id", String.class).into(new java.util.ArrayList<>());
    }

    public List<DocumentBean> getDocumentOnReinterpretation() {
        // ne("inTrash", true) also matches documents that have no inTrash field, so only trashed
        // documents are left out.
        return find(Filters.and(Filters.eq("state", DocumentState.IN_REINTERPRETATION.name()), Filters.ne("inTrash", true)));
    }

    /** Saves the document but keeps the stored rendered pages. */
    public DocumentBean saveWithoutRpage(DocumentBean pBean) {
        // A bean with no id goes through the ordinary save path.
        if (pBean.getId() == null) {
            return save(pBean);
        }
        // The bean is mapped to BSON, then _id (the match key) and rpage are taken out of the $set
        // body. The stored rpage therefore stays untouched. With upsert, a missing id creates a
        // document that has no rpage. The bean itself is returned unchanged.
        Document document = toDocument(pBean);
        document.remove("_id");
        document.remove("rpage");
        collection.updateOne(Filters.eq("_id", pBean.getId()), new Document("$set", document), new UpdateOptions().upsert(true));
        return pBean;
    }
}
