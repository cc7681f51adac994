package com.drarotro.easycapture.core.services.db;

import com.drarotro.easycapture.context.HostContext;

public interface IDBServiceFactory {
    IDbService create(HostContext pHostContext);
}
