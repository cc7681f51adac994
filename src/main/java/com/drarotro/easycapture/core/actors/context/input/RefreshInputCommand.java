package com.drarotro.easycapture.core.actors.context.input;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.actors.commands.OBCommand;

/** Refreshes the inputs of a host: the DMS folders with documents waiting are absorbed. */
public class RefreshInputCommand implements OBCommand {
    public final HostContext hostContext;

    public RefreshInputCommand(HostContext pHostContext) {
        hostContext = pHostContext;
    }
}
