package com.drarotro.easycapture.core.dao;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.model.AOBObject;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.bson.types.ObjectId;
import play.libs.Json;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores objects of one class in one collection of the host's database, as their Jackson form.
 */
public abstract class ADao<T extends AOBObject> {

    /**
     * Relaxed extended JSON writes numbers as plain JSON numbers rather than typed wrappers such
     * as $numberLong, which Jackson can then read directly.
     */
    private static final JsonWriterSettings RELAXED = JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).build();

    protected final HostContext hostContext;
    protected final MongoCollection<Document> collection;
    protected final Class<T> type;

    protected ADao(HostContext pHostContext, String pCollectionName, Class<T> pType) {
        hostContext = pHostContext;
        collection = pHostContext.getDatabase().getCollection(pCollectionName);
        type = pType;
    }

    public T getById(ObjectId pId) {
        return pId == null ? null : findOne(Filters.eq("_id", pId));
    }

    public T getById(String pId) {
        // A null or non-hex id gives null instead of letting the ObjectId constructor throw.
        return pId == null || !ObjectId.isValid(pId) ? null : getById(new ObjectId(pId));
    }

    public T findOne(Bson pFilter) {
        Document document = collection.find(pFilter).first();
        return document == null ? null : fromDocument(document);
    }

    public List<T> find(Bson pFilter) {
        // A null sort with skip 0 and limit 0 means no sort and no limit for the driver.
        return find(pFilter, null, 0, 0);
    }

    public List<T> find(Bson pFilter, Bson pSort, int pSkip, int pLimit) {
        List<T> result = new ArrayList<>();
        for (Document document : collection.find(pFilter).sort(pSort).skip(pSkip).limit(pLimit)) {
            result.add(fromDocument(document));
        }
        return result;
    }

    public List<T> getAll() {
        return find(new Document());
    }

    public long count(Bson pFilter) {
        return collection.countDocuments(pFilter);
    }

    public T save(T pObject) {
        // An object without an id gets a new ObjectId before it is written, and the caller's
        // object keeps that id.
        if (pObject.getId() == null) {
            pObject.setId(new ObjectId());
        }
        // The upsert replaces the stored document with the same _id, or inserts it if none exists,
        // so save both creates and updates.
        collection.replaceOne(Filters.eq("_id", pObject.getId()), toDocument(pObject), new ReplaceOptions().upsert(true));
        return pObject;
    }

    public boolean delete(ObjectId pId) {
        // Returns true only when a document was removed; a null id deletes nothing.
        return pId != null && collection.deleteOne(Filters.eq("_id", pId)).getDeletedCount() > 0;
    }

    public long deleteMany(Bson pFilter) {
        return collection.deleteMany(pFilter).getDeletedCount();
    }

    protected Document toDocument(T pObject) {
        ObjectNode node = (ObjectNode) Json.toJson(pObject);
        // The Jackson "id" is removed so the identifier is stored once, as the ObjectId in _id,
        // and not also as a second field.
        node.remove("id");
        Document document = Document.parse(node.toString());
        document.put("_id", pObject.getId());
        return document;
    }

    protected T fromDocument(Document pDocument) {
        ObjectId id = pDocument.getObjectId("_id");
        // _id is taken out before conversion because its extended JSON object form would not map
        // to the id property. This also changes the Document that was passed in.
        pDocument.remove("_id");
        ObjectNode node = (ObjectNode) Json.parse(pDocument.toJson(RELAXED));
        // The id reaches Jackson as its 24-character hex string.
        node.put("id", id.toHexString());
        return Json.fromJson(node, type);
    }
}
