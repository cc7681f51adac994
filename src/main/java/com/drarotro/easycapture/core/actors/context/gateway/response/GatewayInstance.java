/*
 * Record of one gateway actor. The sender id, owner id and creation time are serialized, while the
 * host context and actor ref are marked @JsonIgnore and serve the root actor's filtering and
 * watching.
 */
package com.drarotro.easycapture.core.actors.context.gateway.response;

import akka.actor.typed.ActorRef;
import com.drarotro.easycapture.context.HostContext;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;

/** An open gateway WebSocket, as listed by getGateways. */
public class GatewayInstance {
    private final String senderId;
    private final String ownerId;
    /**
     * Set at construction, which the root actor does right after spawning the gateway actor.
     */
    private final Date since = new Date();
    @JsonIgnore
    public final HostContext hostContext;
    @JsonIgnore
    public final ActorRef<Object> actor;

    public GatewayInstance(String pSenderId, String pOwnerId, HostContext pHostContext, ActorRef<Object> pActor) {
        senderId = pSenderId;
        ownerId = pOwnerId;
        hostContext = pHostContext;
        actor = pActor;
    }

    public String getSenderId() {
        return senderId;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public Date getSince() {
        return since;
    }
}
