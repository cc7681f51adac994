/*
 * Extends Basic authentication with an API key fallback: Basic credentials are tried first, and
 * only when they yield no user is an "apikey" header, then an "apikey" query parameter, looked up
 * in the host's key service and mapped to its owning user.
 */
package controllers.authentication;

import com.google.inject.Inject;
import com.drarotro.common.request.OBAttrs;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.context.OBContextManager;
import com.drarotro.easycapture.core.model.users.OBAPIKey;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.user.IOBAPIKeyService;
import com.drarotro.easycapture.core.services.user.IOBAPIKeyServiceFactory;
import com.drarotro.easycapture.core.services.user.IUserServiceFactory;

import play.mvc.Http;

public class APIKeyOrBasicAuthenticationAction extends BasicAuthenticationAction {


	private final IOBAPIKeyServiceFactory iOBApiKeyServiceFactory;
	private static final String APIKEY_HEADER = "apikey"; 
 
	
	@Inject
	public APIKeyOrBasicAuthenticationAction(OBContextManager pOBContextManager, IOBAPIKeyServiceFactory pIOBApiKeyServiceFactory, IUserServiceFactory pIUserServiceFactory) {
		super(pOBContextManager, pIUserServiceFactory);
		this.iOBApiKeyServiceFactory = pIOBApiKeyServiceFactory;
	}


	@Override
	protected OBUser getUser(Http.Request req) {
		//get user
		OBUser user = super.getUser(req);  

		//get api key
		if(user==null) {
			// The header takes precedence; the query string is read only when the header is absent
			// or empty.
			String apiKey = req.header(APIKEY_HEADER).orElse("");
			
			if(apiKey.isEmpty()) {
				apiKey = req.queryString(APIKEY_HEADER).orElse("");
			}
			
			if(apiKey.isEmpty()) {
				return null;
			}

			//check api key 
			HostContext hostContext = req.attrs().get(OBAttrs.OB_CONTEXT); 
			IOBAPIKeyService service = iOBApiKeyServiceFactory.create(hostContext);
			// A null result means the key is not valid for this host, and the caller then answers
			// 401.
			OBAPIKey obApiKey = service.getValidApiKey(apiKey); 
	  	
	  	if(obApiKey==null) {
	  		return null;
	  	}
	  	
			//get api key associated User
	  	return userServiceFactory.create(hostContext).getById(obApiKey.getUserID()); 
		}
		
		return user;
	}

}
