/*
 * Authenticates a login against the store that owns the account and loads users by id, through a
 * user DAO created per call from the host context.
 */
package com.drarotro.easycapture.core.services.user;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.user.UserDAOFactory;
import com.drarotro.easycapture.core.model.users.CaptureUser;
import com.drarotro.easycapture.core.model.users.DMSUser;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.dms.IDMSServiceFactory;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

public class UserService implements IUserService {

    private final HostContext hostContext;
    private final UserDAOFactory userDAOFactory;
    private final IDMSServiceFactory dmsServiceFactory;

    @Inject
    public UserService(@Assisted HostContext pHostContext, UserDAOFactory pUserDAOFactory, IDMSServiceFactory pDMSServiceFactory) {
        dmsServiceFactory = pDMSServiceFactory;
        hostContext = pHostContext;
        userDAOFactory = pUserDAOFactory;
    }

    @Override
    public OBUser checkUserAuthentication(String pLogin, String pPassword) {
        OBUser user = userDAOFactory.create(hostContext).getByLogin(pLogin);
        // DMS accounts are checked by the DMS service, not by a stored password; the local user is
        // returned only when that check passes.
        if (user instanceof DMSUser) {
            return dmsServiceFactory.create(hostContext).checkUser(pLogin, pPassword) ? user : null;
        }
        // Any other user type, or an unknown login (null fails instanceof), yields null.
        return user instanceof CaptureUser && user.checkPassword(pPassword) ? user : null;
    }

    @Override
    public OBUser getById(String pUserID) {
        return userDAOFactory.create(hostContext).getByID(pUserID);
    }
}
