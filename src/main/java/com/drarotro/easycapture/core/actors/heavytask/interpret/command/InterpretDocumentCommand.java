/*
 * Carries a request to interpret one document, sent to an actor as a message. It holds the host
 * context, a priority, the document, two flags and an optional actor to reply to. Every field is
 * public and final and is set only by the constructor, so a receiver reads the fields directly and
 * cannot change them after sending.
 */
package com.drarotro.easycapture.core.actors.heavytask.interpret.command;

import akka.actor.typed.ActorRef;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.actors.heavytask.HeavyTaskPriority;
import com.drarotro.easycapture.core.model.bean.DocumentBean;

public class InterpretDocumentCommand implements OBCommand {
    public final HostContext hostContext;
    public final HeavyTaskPriority priority;
    /** Told the saved document when the interpretation ends; may be null. */
    public final ActorRef<DocumentBean> replyTo;
    public final DocumentBean document;
    public final boolean reinterpretation;
    public final boolean unlock;

    public InterpretDocumentCommand(HostContext pHostContext, HeavyTaskPriority pPriority, ActorRef<DocumentBean> pReplyTo,
                                    DocumentBean pDocument, boolean pReinterpretation, boolean pUnlock) {
        hostContext = pHostContext;
        priority = pPriority;
        replyTo = pReplyTo;
        document = pDocument;
        reinterpretation = pReinterpretation;
        unlock = pUnlock;
    }
}
