/*
 * Stores Group objects in the host's "groups" collection through the ADao base, adding a lookup by
 * name and a delete by hex id string.
 */
package com.drarotro.easycapture.core.dao.user;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.ADao;
import com.drarotro.easycapture.core.model.users.Group;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Filters;
import org.bson.types.ObjectId;

public class GroupDAO extends ADao<Group> {

    @Inject
    public GroupDAO(@Assisted HostContext pHostContext) {
        super(pHostContext, "groups", Group.class);
    }

    public Group getGroupByName(String pName) {
        // Returns the first group whose name is exactly pName, or whatever findOne yields when
        // none matches.
        return findOne(Filters.eq("name", pName));
    }

    public boolean delete(String pId) {
        // The && short-circuits, so a string that is not a valid ObjectId returns false without
        // touching the database. Otherwise the inherited delete(ObjectId) decides the result.
        return ObjectId.isValid(pId) && delete(new ObjectId(pId));
    }
}
