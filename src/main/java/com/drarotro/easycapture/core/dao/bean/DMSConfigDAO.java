/*
 * Reads and writes the host's DMS configuration in the "dmsConfig" collection. getOne takes the
 * first document with no filter or sort, so if several exist, which one it returns is not fixed.
 */
package com.drarotro.easycapture.core.dao.bean;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.ADao;
import com.drarotro.easycapture.core.model.output.dms.DMSConfig;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import org.bson.Document;

public class DMSConfigDAO extends ADao<DMSConfig> {

    @Inject
    public DMSConfigDAO(@Assisted HostContext pHostContext) {
        super(pHostContext, "dmsConfig", DMSConfig.class);
    }

    /** The host's DMS configuration, or null when none is stored. */
    public DMSConfig getOne() {
        return findOne(new Document());
    }
}
