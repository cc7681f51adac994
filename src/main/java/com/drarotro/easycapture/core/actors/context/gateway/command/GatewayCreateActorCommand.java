/*
 * Asks the root actor to spawn a gateway actor for a sender within a host context. The reply
 * carries the WebSocket flow, and ownID becomes the owner id of the recorded instance.
 */
package com.drarotro.easycapture.core.actors.context.gateway.command;

import akka.actor.typed.ActorRef;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.actors.context.gateway.response.GatewayActorCreatedResponse;

public class GatewayCreateActorCommand implements OBCommand {
    public final String senderId;
    public final HostContext hostContext;
    public final ActorRef<GatewayActorCreatedResponse> replyTo;
    public final String ownID;

    public GatewayCreateActorCommand(String pSenderId, HostContext pHostContext, ActorRef<GatewayActorCreatedResponse> pReplyTo, String pOwnID) {
        senderId = pSenderId;
        hostContext = pHostContext;
        replyTo = pReplyTo;
        ownID = pOwnID;
    }
}
