/*
 * Serves two endpoints that each ask the capture actor system, through the Akka ask pattern with a
 * ten-second timeout, for gateway work tied to the caller's host context. The socket handshake
 * resolves the host context from the Host header and takes as owner identity either the token of
 * an already connected user or a valid API key. It then has a gateway actor created and uses the
 * flow that actor returns as the text WebSocket. The gateway listing relies on
 * TokenAuthenticationAction having placed the host context on the request.
 */
package controllers;

import akka.actor.typed.ActorRef;
import akka.actor.typed.Scheduler;
import akka.actor.typed.javadsl.AskPattern;
import akka.japi.function.Function;

import com.google.inject.Inject;
import com.drarotro.common.request.OBAttrs;
import com.drarotro.common.utils.OBLogger;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.context.OBContextManager;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.actors.context.gateway.command.GatewayCreateActorCommand;
import com.drarotro.easycapture.core.actors.context.gateway.command.GatewayGetInstances;
import com.drarotro.easycapture.core.actors.context.gateway.response.GatewayActorCreatedResponse;
import com.drarotro.easycapture.core.actors.context.gateway.response.GatewayInstance;
import com.drarotro.easycapture.core.model.exceptions.OBContextException;
import com.drarotro.easycapture.core.model.users.OBAPIKey;
import com.drarotro.easycapture.core.services.user.IOBAPIKeyService;
import com.drarotro.easycapture.core.services.user.IOBAPIKeyServiceFactory;

import controllers.authentication.TokenAuthenticationAction;

import java.io.Serializable;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import play.libs.F;
import play.libs.Json;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Results;
import play.mvc.WebSocket;
import play.mvc.With;

public class WSocket extends Controller {


  /**
   * Target of every ask in this controller; it receives the gateway creation and listing commands.
   */
  private final ActorRef<OBCommand> captureActorSystem;
  /**
   * Needed by the ask pattern to fire its ten-second timeout.
   */
  private final Scheduler akkaScheduler;
  private final OBContextManager obContextManager;
  private final IOBAPIKeyServiceFactory obapiKeyServiceFactory;
  private final OBLogger logger;



  @Inject
  public WSocket(ActorRef<OBCommand> captureActorSystem, Scheduler akkaScheduler, IOBAPIKeyServiceFactory obapiKeyServiceFactory, OBContextManager obContextManager) {
    this.captureActorSystem = captureActorSystem;
    this.akkaScheduler = akkaScheduler;
    this.obContextManager = obContextManager;
    this.obapiKeyServiceFactory = obapiKeyServiceFactory;
    this.logger = new OBLogger(WSocket.class);
  }

  public WebSocket socket(String sender_id, Optional<String> token, Optional<String> api_key) {
    // acceptOrResult lets the handshake either be refused with an HTTP result (Left) or accepted
    // with a flow (Right); each rejection below completes at once with Left(forbidden).
    return WebSocket.Text.<String>acceptOrResult(
        wsRequest -> {
                 //resolve host context

          String fullDomain;
          HostContext obContext;
          try {
             // A missing Host header becomes "" and is passed to extractDomain as is; an
             // OBContextException from either call refuses the handshake with 403, not the 500
             // CheckAction returns.
             fullDomain = wsRequest.header("host").orElse("");
            String extractedDomain = obContextManager.extractDomain(fullDomain);
            obContext=obContextManager.getHostContext(extractedDomain);
          } catch (OBContextException e) {
            logger.error("Can not get context to open Websocket connection", e);
            return CompletableFuture.completedFuture(F.Either.Left(Results.forbidden()));
          }

          //Check token authorization
          String ownID = null;
          // The token wins only when the host has an authentication context and the token maps to
          // a connected user; otherwise the API key is tried, so a stale token plus a valid key
          // still connects.
          if(token.isPresent() &&  obContext!=null && obContext.getAuthenticationContext()!=null
              && obContext.getAuthenticationContext().getUserAlreadyConnected(token.get())!=null){
            ownID = token.get();
          }else if (api_key.isPresent()){
            // A key service is built per handshake for this host context, and the key string
            // itself becomes the owner ID.
            IOBAPIKeyService api = obapiKeyServiceFactory.create(obContext);
            OBAPIKey obApiKey = api.getValidApiKey(api_key.get());
            if(obApiKey!=null){
              ownID = api_key.get();
            }
          }

          if(ownID==null) {
            return CompletableFuture.completedFuture(F.Either.Left(Results.forbidden()));
          }

          // the lambda below needs an effectively final value
          final String gatewayOwnID = ownID;

          // If the actor does not answer within 10 seconds the stage fails with a timeout rather
          // than completing with Left; the intersection cast makes the lambda Serializable.
          return AskPattern.ask(captureActorSystem,
               (Function<ActorRef<GatewayActorCreatedResponse>, OBCommand> & Serializable) replyTo -> new GatewayCreateActorCommand(sender_id, obContext,  replyTo, gatewayOwnID),
              Duration.ofSeconds(10L),
              akkaScheduler)
              .thenApply(response -> response.getFlow())
              .thenApply(F.Either::Right);

        });
  }

  /**
   * TokenAuthenticationAction runs first, so OB_CONTEXT is set and a registered session exists
   * when this body runs.
   */
  @With(TokenAuthenticationAction.class)
  public CompletionStage<Result> getGateways(Http.Request request) {

    HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);

    // The reply list of gateway instances for this host is serialized to JSON and returned with
    // 200.
    return AskPattern.ask(captureActorSystem,
        (Function<ActorRef<List<GatewayInstance>>, OBCommand> & Serializable) replyTo -> new GatewayGetInstances(hostContext, replyTo),
        Duration.ofSeconds(10L),
        akkaScheduler).thenApply(response -> ok(Json.toJson(response)));
  }


}
