/*
 * Adds what template collections share to the generic DAO: deletion by string id, marking one
 * template as the default through the stored templateDefault flag, and reading templates by their
 * stored "@type".
 */
package com.drarotro.easycapture.core.dao.accounting;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.ADao;
import com.drarotro.easycapture.core.model.AOBObject;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;
import org.bson.Document;
import org.bson.types.ObjectId;

import java.util.List;
import java.util.stream.Collectors;

/** Import and export templates: polymorphic (stored "@type"), one of them is the default. */
public abstract class ATemplateDAO<T extends AOBObject> extends ADao<T> {

    protected ATemplateDAO(HostContext pHostContext, String pCollectionName, Class<T> pType) {
        super(pHostContext, pCollectionName, pType);
    }

    public boolean delete(String pId) {
        return ObjectId.isValid(pId) && delete(new ObjectId(pId));
    }

    public boolean changeTemplateUsed(String pId) {
        // An unknown or invalid id returns false before any update, so the current default stays
        // in place.
        if (getById(pId) == null) {
            return false;
        }
        // All flags are cleared first and then the chosen one is set. These are two separate
        // updates, so a reader in between can find no default.
        collection.updateMany(new Document(), Updates.set("templateDefault", false));
        collection.updateOne(Filters.eq("_id", new ObjectId(pId)), Updates.set("templateDefault", true));
        return true;
    }

    public T getDefault() {
        return findOne(Filters.eq("templateDefault", true));
    }

    public <S extends T> List<S> getByType(Class<S> pType) {
        // The filter uses the simple class name, so it finds only documents whose stored "@type"
        // equals that name; each result is then cast to pType.
        return find(Filters.eq("@type", pType.getSimpleName())).stream().map(pType::cast).collect(Collectors.toList());
    }
}
