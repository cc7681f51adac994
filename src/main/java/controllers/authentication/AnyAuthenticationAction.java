/*
 * Accepts three credentials in order: a session token of an already connected client, then HTTP
 * Basic credentials, then an API key. A token that is present but maps to no registered session is
 * rejected with 403 INVALID_SESSION instead of falling back, and a request with no usable
 * credential gets 401. On success the user, plus the token and session ID for sessions, are
 * attached as request attributes before delegating.
 */
package controllers.authentication;

import com.google.inject.Inject;
import com.drarotro.common.request.OBAttrs;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.context.OBContextManager;
import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.licence.ElementRegistred;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.user.IOBAPIKeyServiceFactory;
import com.drarotro.easycapture.core.services.user.IUserServiceFactory;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import play.mvc.Http;
import play.mvc.Result;

public class AnyAuthenticationAction extends APIKeyOrBasicAuthenticationAction {

	@Inject
	public AnyAuthenticationAction(OBContextManager pOBContextManager, IOBAPIKeyServiceFactory pIOBApiKeyServiceFactory, IUserServiceFactory pIUserServiceFactory) {
		super(pOBContextManager, pIOBApiKeyServiceFactory, pIUserServiceFactory);
	}

	@Override
	public CompletionStage<Result> overridableCall(Http.Request req) {

		OBUser user = null;
		// getToken turns an OBException into null, so an unreadable token behaves like no token.
		String token = getToken(req, req.attrs().get(OBAttrs.OB_CONTEXT));
		// Registrations are purged on every request before the lookup, whether or not a token was
		// found.
		ElementRegistred elementRegistred = getUserRegistered(req, token);
		//check if is a user registred 
		if(token != null && !token.isEmpty() && elementRegistred==null) {
			return CompletableFuture.completedFuture(forbidden("INVALID_SESSION"));
		}else if(elementRegistred != null){
			user = elementRegistred.getUser();
			// addAttr returns a new request, so req is reassigned to keep the attributes.
			req = req.addAttr(OBAttrs.TOKEN, token).addAttr(OBAttrs.SESSION_ID, elementRegistred.getSessionID());
		} 

		if(user==null) {
			// Falls back to Basic, then API key, through the inherited getUser.
			user = getUser(req); 
		}

		//check if exists user validation 
		if(user==null) {
			return CompletableFuture.completedFuture(unauthorized());
		}
		
		// Builds request with attributes
		req = req.addAttr(OBAttrs.USER, user);

		return delegate.call(req);
	}

	private ElementRegistred getUserRegistered(Http.Request req, String token) {
		// Relies on CheckAction.call having set OB_CONTEXT before overridableCall runs.
		HostContext hostContext = req.attrs().get(OBAttrs.OB_CONTEXT);

		//clean all user not active
		hostContext.getAuthenticationContext().cleanClientRegistered(Duration.ofMinutes(hostContext.getHostConfiguration().getClientRegisteredTimeoutInMinutes()));	
		//check user already exists
		return hostContext.getAuthenticationContext().getUserAlreadyConnected(token);
	} 



	private String getToken(Http.Request req, HostContext hostContext) { 
		try {
			return hostContext.getAuthenticationContext().getTokenFromRequest(req);
		} catch (OBException e) {
			return null;
		} 
	}

}
