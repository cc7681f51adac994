package com.drarotro.easycapture.core.actors.context.input;

import com.drarotro.easycapture.context.HostContext;

/** The DMS configuration changed: the host's inputs are refreshed. */
public class DMSConfigChangedCommand extends RefreshInputCommand {
    public DMSConfigChangedCommand(HostContext pHostContext) {
        super(pHostContext);
    }
}
