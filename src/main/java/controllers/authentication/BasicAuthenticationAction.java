/*
 * Authenticates requests from an HTTP Basic Authorization header: the value after its first six
 * characters is Base64-decoded, split into username and password, and checked against the host's
 * user service. A null user yields 401; otherwise the user is attached as USER and the wrapped
 * action is called. getUser is the hook subclasses extend with further credential sources.
 */
package controllers.authentication;

import com.google.inject.Inject;
import com.drarotro.common.request.OBAttrs;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.context.OBContextManager;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.user.IUserService;
import com.drarotro.easycapture.core.services.user.IUserServiceFactory;

import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import play.mvc.Http;
import play.mvc.Result;

public class BasicAuthenticationAction  extends CheckAction {


	/**
	 * Protected so subclasses can load users for other credential types, such as API key owners.
	 */
	protected final IUserServiceFactory userServiceFactory;
	
	  
	@Inject
	public BasicAuthenticationAction(OBContextManager pOBContextManager,  IUserServiceFactory pIUserServiceFactory) {
		super(pOBContextManager);
		this.userServiceFactory = pIUserServiceFactory;
	}

	@Override
	public CompletionStage<Result> overridableCall(Http.Request req) {

		OBUser user = getUser(req);

		//check if exists user validation 
		if(user==null) {
			return CompletableFuture.completedFuture(unauthorized());
		}

		// Builds request with attributes
		req = req.addAttr(OBAttrs.USER, user);

		return delegate.call(req);
	}


	protected OBUser getUser(Http.Request req) {
		
		String authHeader = req.header(AUTHORIZATION).orElse("");
		
  	// No Basic credentials; returning null lets subclasses try their own sources.
  	if (authHeader.isEmpty()) {
  		return null;
  	}
  	
  	String[] credString;
  	try {
  		// skip the "Basic " prefix
  		String auth = authHeader.substring(6);
  		byte[] decodedAuth = Base64.getDecoder().decode(auth);
  		// The decoded bytes are read as ISO-8859-1 and split on the first ':'.
  		credString = (new String(decodedAuth, "ISO-8859-1")).split(":", 2);
  	} catch (Exception e) {
  		// A header shorter than six characters or a malformed Base64 payload ends here and counts
  		// as no credentials.
  		return null;
  	}
  	
  	// Exactly two parts are required: "user" without ':' gives one part and is rejected.
  	if (credString.length != 2) {
  		return null;
  	}
  	 
  	// With limit 2 the password may contain ':', e.g. "u:a:b" gives user "u" and password "a:b".
  	String username = credString[0];
  	String password = credString[1];
  	if(username==null || password==null) {
  		return null;
  	}
 
  	//check user
  	HostContext hostContext = req.attrs().get(OBAttrs.OB_CONTEXT);
  	// Credentials are checked against the user store of the request's host context.
  	IUserService service = userServiceFactory.create(hostContext);
  	
  	return service.checkUserAuthentication(username, password);
	}

}
