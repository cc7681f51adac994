/*
 * Asks the root actor for the open gateway instances whose host domain matches hostContext's
 * domain; the matching list goes to replyTo.
 */
package com.drarotro.easycapture.core.actors.context.gateway.command;

import akka.actor.typed.ActorRef;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.actors.context.gateway.response.GatewayInstance;

import java.util.List;

public class GatewayGetInstances implements OBCommand {
    public final HostContext hostContext;
    public final ActorRef<List<GatewayInstance>> replyTo;

    public GatewayGetInstances(HostContext pHostContext, ActorRef<List<GatewayInstance>> pReplyTo) {
        hostContext = pHostContext;
        replyTo = pReplyTo;
    }
}
