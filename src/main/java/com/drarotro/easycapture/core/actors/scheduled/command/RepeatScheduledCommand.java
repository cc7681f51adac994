package com.drarotro.easycapture.core.actors.scheduled.command;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.actors.scheduled.ScheduledID;

import java.time.Duration;

/** Runs the runnable after the initial delay, then at each interval; a new command with the same host and id replaces the previous. */
public class RepeatScheduledCommand implements OBCommand {
    public final HostContext hostContext;
    public final ScheduledID id;
    public final Duration initialDelay;
    public final Duration interval;
    public final Runnable runnable;

    public RepeatScheduledCommand(HostContext pHostContext, ScheduledID pId, Duration pInitialDelay, Duration pInterval, Runnable pRunnable) {
        hostContext = pHostContext;
        id = pId;
        initialDelay = pInitialDelay;
        interval = pInterval;
        runnable = pRunnable;
    }
}
