/*
 * Reply to GatewayCreateActorCommand, carrying the stream flow that joins the WebSocket to the new
 * gateway actor.
 */
package com.drarotro.easycapture.core.actors.context.gateway.response;

import akka.NotUsed;
import akka.stream.javadsl.Flow;

public class GatewayActorCreatedResponse {
    private final Flow<String, String, NotUsed> flow;

    public GatewayActorCreatedResponse(Flow<String, String, NotUsed> pFlow) {
        flow = pFlow;
    }

    public Flow<String, String, NotUsed> getFlow() {
        return flow;
    }
}
