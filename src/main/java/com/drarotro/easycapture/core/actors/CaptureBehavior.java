/*
 * Root actor of capture, which turns commands into work. Light jobs run on the common pool through
 * CompletableFuture.runAsync, and heavy ones (absorbing a DMS folder, interpreting a document) run
 * on its own fixed pool, ordered by priority. Work chains through messages to itself: a refresh
 * finds folders with waiting documents and sends a DMSManualTriggerCommand for each, and each
 * absorption then sends an InterpretDocumentCommand per document. It also spawns one child actor
 * per gateway WebSocket and drops that child from its list when it stops.
 */
package com.drarotro.easycapture.core.actors;

import akka.actor.typed.ActorRef;
import akka.actor.typed.Behavior;
import akka.actor.typed.PostStop;
import akka.actor.typed.javadsl.AbstractBehavior;
import akka.actor.typed.javadsl.ActorContext;
import akka.actor.typed.javadsl.Behaviors;
import akka.actor.typed.javadsl.Receive;
import akka.actor.typed.javadsl.TimerScheduler;
import com.drarotro.common.utils.OBLogger;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.actors.context.gateway.GatewayBehavior;
import com.drarotro.easycapture.core.actors.context.gateway.command.GatewayCreateActorCommand;
import com.drarotro.easycapture.core.actors.context.gateway.command.GatewayGetInstances;
import com.drarotro.easycapture.core.actors.context.gateway.response.GatewayActorCreatedResponse;
import com.drarotro.easycapture.core.actors.context.gateway.response.GatewayInstance;
import com.drarotro.easycapture.core.actors.context.input.RefreshInputCommand;
import com.drarotro.easycapture.core.actors.context.input.dms.DMSManualTriggerCommand;
import com.drarotro.easycapture.core.actors.heavytask.HeavyTaskPriority;
import com.drarotro.easycapture.core.actors.heavytask.interpret.DocumentInterpreter;
import com.drarotro.easycapture.core.actors.heavytask.interpret.command.InterpretDocumentCommand;
import com.drarotro.easycapture.core.actors.scheduled.command.RepeatScheduledCommand;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.services.input.dms.IDMSAbsorptionServiceFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/** Root behaviour of the capture actor system: handles every {@link OBCommand}. */
public class CaptureBehavior extends AbstractBehavior<OBCommand> {
    private static final OBLogger LOGGER = new OBLogger(CaptureBehavior.class);

    private final TimerScheduler<OBCommand> timers;
    private final IDMSAbsorptionServiceFactory absorptionServiceFactory;
    private final DocumentInterpreter interpreter;
    /**
     * Only message handlers read or change this list, and they run one at a time on the actor, so
     * a plain ArrayList needs no locking.
     */
    private final List<GatewayInstance> gateways = new ArrayList<>();
    /**
     * The pool gets half the available processors, with at least one thread: 8 cores give 4 heavy
     * threads, and 1 core gives max(1, 0) = 1.
     */
    private final int heavyThreads = Math.max(1, Runtime.getRuntime().availableProcessors() / 2);
    /**
     * Core size equals max size, so extra tasks wait in the unbounded PriorityBlockingQueue,
     * ordered by HeavyTask.compareTo, instead of starting new threads. Tasks must go through
     * execute, because submit would wrap them in a FutureTask, which is not Comparable.
     */
    private final ThreadPoolExecutor heavyTasks = new ThreadPoolExecutor(heavyThreads, heavyThreads, 0L, TimeUnit.MILLISECONDS,
            new PriorityBlockingQueue<>(), r -> {
                final Thread thread = new Thread(r, "capture-heavy-task");
                // Daemon threads do not keep the JVM alive at shutdown.
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Only runHeavyTask increments this counter, on the actor thread, so the values are unique and
     * increasing without synchronization; they give first-in first-out order within one priority.
     */
    private long heavyTaskSequence;

    /**
     * Timer message that carries the runnable of a RepeatScheduledCommand; on each tick the
     * runnable runs off the actor thread.
     */
    private static final class Tick implements OBCommand {
        private final Runnable runnable;

        private Tick(Runnable pRunnable) {
            runnable = pRunnable;
        }
    }

    /**
     * watchWith delivers this message when a gateway child terminates, so the removal from the
     * list happens on the actor thread.
     */
    private static final class GatewayClosed implements OBCommand {
        private final GatewayInstance instance;

        private GatewayClosed(GatewayInstance pInstance) {
            instance = pInstance;
        }
    }

    /** A heavy task: waiting ones run by priority, then in arrival order. */
    private static final class HeavyTask implements Runnable, Comparable<HeavyTask> {
        private final HeavyTaskPriority priority;
        private final long sequence;
        private final Runnable task;

        private HeavyTask(HeavyTaskPriority pPriority, long pSequence, Runnable pTask) {
            priority = pPriority;
            sequence = pSequence;
            task = pTask;
        }

        @Override
        public void run() {
            // A RuntimeException is logged instead of escaping to the pool worker; any other
            // Throwable still escapes.
            try {
                task.run();
            } catch (RuntimeException e) {
                LOGGER.error("Heavy task failed", e);
            }
        }

        @Override
        public int compareTo(HeavyTask pOther) {
            // The smaller task runs first: HIGH before NORMAL before LOW, then the lower sequence.
            // For example, (NORMAL,5) waits behind (HIGH,9) but runs before (NORMAL,7). This only
            // orders tasks still waiting in the queue.
            final int byPriority = priority.compareTo(pOther.priority);
            return byPriority != 0 ? byPriority : Long.compare(sequence, pOther.sequence);
        }
    }

    public static Behavior<OBCommand> create(IDMSAbsorptionServiceFactory pAbsorptionServiceFactory, DocumentInterpreter pInterpreter) {
        // withTimers supplies the timer scheduler the constructor needs; nothing runs until the
        // actor is spawned.
        return Behaviors.setup(context -> Behaviors.withTimers(
                timers -> new CaptureBehavior(context, timers, pAbsorptionServiceFactory, pInterpreter)));
    }

    private CaptureBehavior(ActorContext<OBCommand> pContext, TimerScheduler<OBCommand> pTimers,
                            IDMSAbsorptionServiceFactory pAbsorptionServiceFactory, DocumentInterpreter pInterpreter) {
        super(pContext);
        timers = pTimers;
        absorptionServiceFactory = pAbsorptionServiceFactory;
        interpreter = pInterpreter;
    }

    @Override
    public Receive<OBCommand> createReceive() {
        return newReceiveBuilder()
                .onMessage(RepeatScheduledCommand.class, this::onRepeatScheduled)
                .onMessage(Tick.class, tick -> {
                    // The runnable runs on the common pool, so a slow scheduled job never blocks
                    // the actor; its failures are only logged.
                    CompletableFuture.runAsync(tick.runnable).whenComplete((v, e) -> {
                        if (e != null) {
                            LOGGER.error("Scheduled task failed", e);
                        }
                    });
                    return this;
                })
                .onMessage(RefreshInputCommand.class, this::onRefreshInput)
                .onMessage(DMSManualTriggerCommand.class, this::onDMSManualTrigger)
                .onMessage(InterpretDocumentCommand.class, this::onInterpretDocument)
                .onMessage(GatewayCreateActorCommand.class, this::onGatewayCreate)
                .onMessage(GatewayGetInstances.class, command -> {
                    // Replies with the gateways whose host domain equals the requester's,
                    // collected into a new list so the reply does not share the actor's list.
                    command.replyTo.tell(gateways.stream().filter(g -> g.hostContext.getDomain().equals(command.hostContext.getDomain())).collect(Collectors.toList()));
                    return this;
                })
                .onMessage(GatewayClosed.class, closed -> {
                    // GatewayInstance does not override equals, so this removes the exact instance
                    // captured in watchWith.
                    gateways.remove(closed.instance);
                    return this;
                })
                .onSignal(PostStop.class, signal -> {
                    // shutdownNow interrupts the running heavy tasks and drops the queued ones.
                    heavyTasks.shutdownNow();
                    return this;
                })
                .build();
    }

    private Behavior<OBCommand> onRepeatScheduled(RepeatScheduledCommand pCommand) {
        // The key is the list [hostContext, id], so one id on two hosts runs two timers, while
        // sending the same pair again replaces the earlier timer.
        timers.startTimerAtFixedRate(Arrays.asList(pCommand.hostContext, pCommand.id), new Tick(pCommand.runnable),
                pCommand.initialDelay, pCommand.interval);
        return this;
    }

    private Behavior<OBCommand> onRefreshInput(RefreshInputCommand pCommand) {
        final ActorRef<OBCommand> self = getContext().getSelf();
        final HostContext hostContext = pCommand.hostContext;
        // getNBDocumentsToAbsorb(null) gives a count per input way, and only ways with a count
        // above 0 trigger absorption. Each trigger is told back to self because this lambda runs
        // on a common-pool thread.
        CompletableFuture.runAsync(() -> absorptionServiceFactory.create(hostContext).getNBDocumentsToAbsorb(null).forEach((way, count) -> {
            if (count > 0) {
                self.tell(new DMSManualTriggerCommand(hostContext, way));
            }
        })).whenComplete((v, e) -> {
            // Failures of the count query are logged as warnings and are not retried here.
            if (e != null) {
                LOGGER.warn(hostContext, "Input refresh failed", e);
            }
        });
        return this;
    }

    private Behavior<OBCommand> onDMSManualTrigger(DMSManualTriggerCommand pCommand) {
        final ActorRef<OBCommand> self = getContext().getSelf();
        // Absorption runs at NORMAL priority. Each absorbed document becomes an
        // InterpretDocumentCommand with no replyTo and both boolean flags false.
        runHeavyTask(HeavyTaskPriority.NORMAL, () -> absorptionServiceFactory.create(pCommand.hostContext).absorb(pCommand.inputWay).forEach(
                document -> self.tell(new InterpretDocumentCommand(pCommand.hostContext, HeavyTaskPriority.NORMAL, null, document, false, false))));
        return this;
    }

    private Behavior<OBCommand> onInterpretDocument(InterpretDocumentCommand pCommand) {
        // Interpretation runs at the command's own priority. The saved document goes to replyTo
        // only when one is given and the document still exists; if interpret throws, HeavyTask
        // logs the error and no reply is sent.
        runHeavyTask(pCommand.priority, () -> {
            final DocumentBean document = interpreter.interpret(pCommand);
            if (pCommand.replyTo != null && document != null) {
                pCommand.replyTo.tell(document);
            }
        });
        return this;
    }

    private void runHeavyTask(HeavyTaskPriority pPriority, Runnable pTask) {
        // Call this only on the actor thread, because the post-increment of heavyTaskSequence is
        // not atomic.
        heavyTasks.execute(new HeavyTask(pPriority, heavyTaskSequence++, pTask));
    }

    private Behavior<OBCommand> onGatewayCreate(GatewayCreateActorCommand pCommand) {
        // The gateway actor is spawned as a child, so it stops with this actor and can be watched.
        final ActorRef<Object> actor = getContext().spawnAnonymous(GatewayBehavior.create(pCommand.hostContext, pCommand.senderId));
        final GatewayInstance instance = new GatewayInstance(pCommand.senderId, pCommand.ownID, pCommand.hostContext, actor);
        gateways.add(instance);
        // When the child terminates, watchWith sends GatewayClosed, carrying the instance to
        // remove, instead of a Terminated signal.
        getContext().watchWith(actor, new GatewayClosed(instance));
        // The reply carries the WebSocket flow bound to the new actor; messages move only once the
        // caller runs that flow.
        pCommand.replyTo.tell(new GatewayActorCreatedResponse(GatewayBehavior.flow(actor)));
        return this;
    }
}
