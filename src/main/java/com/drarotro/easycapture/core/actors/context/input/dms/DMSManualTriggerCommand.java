/*
 * Asks the root actor to absorb the documents of one DMS folder input way for a host, as a
 * NORMAL-priority heavy task.
 */
package com.drarotro.easycapture.core.actors.context.input.dms;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.input.DMSFolderInputWay;

public class DMSManualTriggerCommand implements OBCommand {
    public final HostContext hostContext;
    public final DMSFolderInputWay inputWay;

    public DMSManualTriggerCommand(HostContext pHostContext, DMSFolderInputWay pInputWay) {
        hostContext = pHostContext;
        inputWay = pInputWay;
    }
}
