/*
 * Bridges one WebSocket stream to a typed actor whose only state is the current outbound ActorRef.
 * flow couples a sink that tells incoming texts to the actor with a source whose materialized
 * ActorRef is also told to the actor. The behaviour then swaps to a version that holds that ref
 * and forwards Send texts to it. Ending either side ends the other: stream completion or failure
 * stops the actor, and the actor's PostStop completes the outbound source.
 */
package com.drarotro.easycapture.core.actors.context.gateway;

import akka.NotUsed;
import akka.actor.Status;
import akka.actor.typed.ActorRef;
import akka.actor.typed.Behavior;
import akka.actor.typed.PostStop;
import akka.actor.typed.javadsl.Adapter;
import akka.actor.typed.javadsl.Behaviors;
import akka.stream.CompletionStrategy;
import akka.stream.OverflowStrategy;
import akka.stream.javadsl.Flow;
import akka.stream.javadsl.Sink;
import akka.stream.javadsl.Source;
import com.drarotro.common.utils.OBLogger;
import com.drarotro.easycapture.context.HostContext;

import java.util.Optional;

/**
 * One actor per gateway WebSocket: the texts the gateway sends arrive as Strings, a {@link Send} goes out on the socket,
 * and the actor stops when the socket closes.
 */
public final class GatewayBehavior {
    private static final OBLogger LOGGER = new OBLogger(GatewayBehavior.class);

    /**
     * This single marker is both the sink's completion message and the message that completes the
     * outbound source.
     */
    private enum Closed { INSTANCE }

    /** A text the server sends to the gateway. */
    public static final class Send {
        private final String text;

        public Send(String pText) {
            text = pText;
        }
    }

    private GatewayBehavior() {
    }

    /** The socket's flow: what comes in is told to the actor, what the actor sends goes out. */
    public static Flow<String, String, NotUsed> flow(ActorRef<Object> pActor) {
        final akka.actor.ActorRef actor = Adapter.toClassic(pActor);
        // Coupled means that when one side of the stream ends, the other is cancelled too. The
        // source completes by draining on Closed.INSTANCE and never fails on a message. It buffers
        // 256 texts, and dropHead discards the oldest one when the buffer is full.
        return Flow.fromSinkAndSourceCoupled(Sink.actorRef(actor, Closed.INSTANCE),
                Source.<String>actorRef(m -> m == Closed.INSTANCE ? Optional.of(CompletionStrategy.draining()) : Optional.empty(),
                        m -> Optional.empty(), 256, OverflowStrategy.dropHead()).mapMaterializedValue(out -> {
                    // Until this ref reaches the actor, pOut is null and Send messages are
                    // dropped.
                    actor.tell(out, akka.actor.ActorRef.noSender());
                    return NotUsed.getInstance();
                }));
    }

    public static Behavior<Object> create(HostContext pHostContext, String pSenderId) {
        // The actor starts with no outbound ref.
        return open(pHostContext, pSenderId, null);
    }

    private static Behavior<Object> open(HostContext pHostContext, String pSenderId, akka.actor.ActorRef pOut) {
        // Each new outbound ActorRef replaces the behaviour with one that captures it; incoming
        // Strings are only logged.
        return Behaviors.receive(Object.class)
                .onMessage(akka.actor.ActorRef.class, out -> open(pHostContext, pSenderId, out))
                .onMessage(String.class, text -> {
                    LOGGER.info(pHostContext, "Gateway " + pSenderId + ": " + text);
                    return Behaviors.same();
                })
                .onMessage(Send.class, send -> {
                    if (pOut != null) {
                        pOut.tell(send.text, akka.actor.ActorRef.noSender());
                    }
                    return Behaviors.same();
                })
                .onMessageEquals(Closed.INSTANCE, Behaviors::stopped)
                .onMessage(Status.Failure.class, failure -> Behaviors.stopped())
                .onSignal(PostStop.class, signal -> {
                    // On stop, the outbound source gets Closed.INSTANCE and completes with
                    // draining, so texts already buffered are still sent before the socket closes.
                    if (pOut != null) {
                        pOut.tell(Closed.INSTANCE, akka.actor.ActorRef.noSender());
                    }
                    return Behaviors.same();
                })
                .build();
    }
}
