/*
 * Typed keys for values attached to a Play request's attributes: host context, user, token and
 * session ID. Play matches these keys by identity, so reads must use the same constants.
 */
package com.drarotro.common.request;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.model.users.OBUser;
import play.libs.typedmap.TypedKey;

public final class OBAttrs {
    public static final TypedKey<HostContext> OB_CONTEXT = TypedKey.create("obContext");
    public static final TypedKey<OBUser> USER = TypedKey.create("user");
    public static final TypedKey<String> TOKEN = TypedKey.create("token");
    public static final TypedKey<String> SESSION_ID = TypedKey.create("sessionID");

    private OBAttrs() {
    }
}
