/*
 * Base action of the authentication chain: call refuses with 500 on a non-64-bit JVM, resolves the
 * host context from the Host header and stores it as OB_CONTEXT, then hands the enriched request
 * to overridableCall. Subclasses override overridableCall rather than call, so they can rely on
 * that attribute being present.
 */
package controllers.authentication;

import com.google.inject.Inject;
import com.drarotro.common.request.OBAttrs;
import com.drarotro.easycapture.context.OBContextManager;
import com.drarotro.easycapture.core.model.exceptions.OBContextException;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import models.request.CaptureError;
import models.request.ERROR_TYPE;

import play.libs.Json;
import play.mvc.Action;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Results;

public class CheckAction extends Action.Simple {

  /**
   * Header name read by the Basic authentication subclasses.
   */
  protected final static String AUTHORIZATION = "authorization";

  private final OBContextManager contextManager;

  @Inject
  public CheckAction(OBContextManager pOBContextManager) {
	  contextManager = pOBContextManager;
  }

  public CompletionStage<Result> call(Http.Request req) {

	  // Checked on every request, before any context lookup.
	  if (!contextManager.isJvm64()) {
		  return CompletableFuture.completedFuture(Action.internalServerError(Json.toJson(new CaptureError("Server jvm is not a 64 model, please correct environment and restart server",
				  ERROR_TYPE.JVM_NOT_64))));
	  }
	 
	  try {
		  String fullDomain = req.header("host").orElse("");
		  String extractedDomain = contextManager.extractDomain(fullDomain);

		  req = req.addAttr(OBAttrs.OB_CONTEXT, contextManager.getHostContext(extractedDomain));
	  }catch(OBContextException e) { 
		  // Here an unresolvable host yields 500 carrying the exception message.
		  return CompletableFuture.completedFuture(Results.internalServerError(e.getMessage()));
	  }

	  
	  return overridableCall(req);
  }

  public CompletionStage<Result> overridableCall(Http.Request req) {
	  // Without an override the request passes on with no authentication.
	  return delegate.call(req); 
  }
}
