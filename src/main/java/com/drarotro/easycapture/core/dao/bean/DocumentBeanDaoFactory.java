package com.drarotro.easycapture.core.dao.bean;

import com.drarotro.easycapture.context.HostContext;

public interface DocumentBeanDaoFactory {
    DocumentBeanDao create(HostContext pHostContext);
}
