/*
 * Provider that turns the classic Akka ActorSystem into the typed root actor of capture. The
 * constructor builds one DocumentInterpreter from the DAO, buyer and template-loader factories.
 * get() spawns CaptureBehavior with that interpreter and the absorption factory.
 */
package com.drarotro.easycapture.core.actors;

import akka.actor.ActorSystem;
import akka.actor.typed.ActorRef;
import akka.actor.typed.javadsl.Adapter;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.actors.heavytask.interpret.DocumentInterpreter;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDaoFactory;
import com.drarotro.easycapture.core.services.corporate.IBuyerServiceFactory;
import com.drarotro.easycapture.core.services.input.dms.IDMSAbsorptionServiceFactory;
import com.drarotro.easycapture.core.template.ITemplateLoaderFactory;

import javax.inject.Inject;
import javax.inject.Provider;

/** Spawns the capture actor system's root behaviour (bound as a singleton). */
public class CaptureActorSystemProvider implements Provider<ActorRef<OBCommand>> {
    private final ActorSystem actorSystem;
    private final IDMSAbsorptionServiceFactory absorptionServiceFactory;
    private final DocumentInterpreter interpreter;

    @Inject
    public CaptureActorSystemProvider(ActorSystem pActorSystem, IDMSAbsorptionServiceFactory pAbsorptionServiceFactory,
                                      DocumentBeanDaoFactory pDocumentBeanDaoFactory, IBuyerServiceFactory pBuyerServiceFactory,
                                      ITemplateLoaderFactory pTemplateLoaderFactory) {
        actorSystem = pActorSystem;
        absorptionServiceFactory = pAbsorptionServiceFactory;
        // The interpreter is built here rather than injected, and every heavy task of the spawned
        // behaviour shares this one instance.
        interpreter = new DocumentInterpreter(pDocumentBeanDaoFactory, pBuyerServiceFactory, pTemplateLoaderFactory);
    }

    @Override
    public ActorRef<OBCommand> get() {
        // Akka rejects a second top-level actor with the same name, so get() can succeed only once
        // per ActorSystem.
        return Adapter.spawn(actorSystem, CaptureBehavior.create(absorptionServiceFactory, interpreter), "capture");
    }
}
