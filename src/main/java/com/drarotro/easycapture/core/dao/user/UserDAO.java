package com.drarotro.easycapture.core.dao.user;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.ADao;
import com.drarotro.easycapture.core.model.users.DMSUser;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Filters;
import org.bson.Document;
import org.bson.types.ObjectId;

import java.util.List;

public class UserDAO extends ADao<OBUser> {

    @Inject
    public UserDAO(@Assisted HostContext pHostContext) {
        super(pHostContext, "users", OBUser.class);
    }

    public OBUser getByID(String pId) {
        // Both getByID overloads just delegate to the inherited getById.
        return getById(pId);
    }

    public OBUser getByID(ObjectId pId) {
        return getById(pId);
    }

    public OBUser getByLogin(String pLogin) {
        return findOne(Filters.eq("login", pLogin));
    }

    /** Users whose embedded groups hold this group id (stored as its hex string). */
    public List<OBUser> getUsersInGroup(ObjectId pGroupId) {
        // Groups are embedded with their id as a hex string, so the ObjectId is converted before
        // matching "groups.id".
        return find(Filters.eq("groups.id", pGroupId.toHexString()));
    }

    public DMSUser getUsersFromIDDMS(String pIdDMSUser) {
        // The "@type" == "DMSUser" condition makes sure the matched document is a DMSUser, which
        // is what the cast relies on.
        return (DMSUser) findOne(Filters.and(Filters.eq("@type", "DMSUser"), Filters.eq("idDMSUser", pIdDMSUser)));
    }

    /** Keeps the stored password when none is given (answers never carry it). */
    @Override
    public OBUser save(OBUser pUser) {
        // The stored user is loaded only when no password was given; its password is then copied
        // onto pUser before the write. When no stored user is found, the password stays null.
        OBUser stored = pUser.getPassword() == null ? getById(pUser.getId()) : null;
        if (stored != null) {
            pUser.setPassword(stored.getPassword());
        }
        return super.save(pUser);
    }

    @Override
    protected Document toDocument(OBUser pUser) {
        // The password is appended after the base mapping. Document.append replaces any existing
        // "password" key.
        return super.toDocument(pUser).append("password", pUser.getPassword());
    }

    public boolean delete(String pId) {
        // Same guard as GroupDAO.delete: an invalid hex string gives false without a query.
        return ObjectId.isValid(pId) && delete(new ObjectId(pId));
    }
}
