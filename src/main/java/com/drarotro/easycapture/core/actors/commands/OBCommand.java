package com.drarotro.easycapture.core.actors.commands;

/** Message protocol of the capture actor system. */
public interface OBCommand {
}
