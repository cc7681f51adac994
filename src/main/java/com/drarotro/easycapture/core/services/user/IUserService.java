package com.drarotro.easycapture.core.services.user;

import com.drarotro.easycapture.core.model.users.OBUser;

public interface IUserService {

    /** The CaptureUser with this login and password, or null. */
    OBUser checkUserAuthentication(String pLogin, String pPassword);

    OBUser getById(String pUserID);
}
