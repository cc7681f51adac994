/*
 * Admits only requests whose session token maps to a registered client of the host context. Token
 * extraction errors are logged and treated as no token, which yields 401; a token with no
 * registered session yields 403 INVALID_SESSION. Before the lookup, registrations are purged using
 * the host's configured timeout in minutes.
 */
package controllers.authentication;

import com.google.inject.Inject;
import com.drarotro.common.request.OBAttrs;
import com.drarotro.common.utils.OBLogger;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.context.OBContextManager;
import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.licence.ElementRegistred;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import play.mvc.Http;
import play.mvc.Result;

public class TokenAuthenticationAction extends CheckAction {

	private final OBLogger logger;

  @Inject
  public TokenAuthenticationAction(OBContextManager pOBContextManager) {
  	super(pOBContextManager);
  	this.logger = new OBLogger(TokenAuthenticationAction.class);
  }


  @Override
  public CompletionStage<Result> overridableCall(Http.Request req) {

  	//get token from request
  	HostContext obContext = req.attrs().get(OBAttrs.OB_CONTEXT);

  	String token = null;
  	try {
  		// OB_CONTEXT was set by CheckAction.call, so obContext is expected to be non-null here.
  		token = obContext.getAuthenticationContext().getTokenFromRequest(req);
  	} catch (OBException e) {
  		logger.error(obContext, e.getMessage(), e);
  	}
  	if(token!= null && !token.isEmpty()) {
 
  		//clean all user not active
  		obContext.getAuthenticationContext().cleanClientRegistered(Duration.ofMinutes(obContext.getHostConfiguration().getClientRegisteredTimeoutInMinutes()));

  		//check user already exists
  		ElementRegistred clientRegistred = obContext.getAuthenticationContext().getUserAlreadyConnected(token);

  		if(clientRegistred==null) {
  			//no registered session for this token
  			return CompletableFuture.completedFuture(forbidden("INVALID_SESSION"));
  		}

  		//Builds request with attributes
  		req = req.addAttr(OBAttrs.USER, clientRegistred.getUser()).addAttr(OBAttrs.TOKEN, token).addAttr(OBAttrs.SESSION_ID, clientRegistred.getSessionID());
  		// Downstream actions read USER, TOKEN and SESSION_ID from the attributes attached just
  		// above.
  		return delegate.call(req);
  	}



  	// Reached when no token was found or its extraction failed.
  	return CompletableFuture.completedFuture(unauthorized());
  }
}
