/*
 * Gives access to the transcodValues collection, which holds both plain transcoding values and
 * overrides as ATranscodValue documents.
 */
package com.drarotro.easycapture.core.services.template.transcod;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.business.document.builder.transcoder.ATranscodValue;
import com.drarotro.easycapture.core.dao.ADao;

public class TranscodValueDao extends ADao<ATranscodValue> {
    public TranscodValueDao(HostContext pHostContext) {
        super(pHostContext, "transcodValues", ATranscodValue.class);
    }
}
