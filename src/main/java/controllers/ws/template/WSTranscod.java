/*
 * Play controller that returns paged transcoding values for a source, template and extractor, and
 * the overrides of those values. Both actions follow the same path: reject a missing string
 * parameter, turn the context text into ATranscodValue.CONTEXT_SOURCE, and create a service from
 * the factory using the request's OB_CONTEXT. They then run the matching loop search and serialize
 * its result as JSON. The factory is the only stored state.
 */
package controllers.ws.template;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.drarotro.common.request.OBAttrs;
import com.drarotro.easycapture.core.business.document.builder.transcoder.ATranscodValue;
import com.drarotro.easycapture.core.services.template.transcod.ITranscodValueServiceFactory;

import controllers.authentication.TokenAuthenticationAction;

import play.libs.Json;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.With;

@Singleton
public class WSTranscod extends Controller {

	private final ITranscodValueServiceFactory	transcodValueServiceFactory;

	@Inject
	public WSTranscod(ITranscodValueServiceFactory pTranscodValueServiceFactory) {
		super();
		this.transcodValueServiceFactory = pTranscodValueServiceFactory;
	}

	@With(TokenAuthenticationAction.class)
	public Result getTranscodValues(Http.Request req, String context, String idSource, String parentIDTemplate,
			String idExtractor, int page, int limit) {

		// Only the four string parameters are checked; page and limit are primitives, passed on
		// unvalidated.
		if (parentIDTemplate == null || idExtractor == null || idSource == null || context == null)
			return badRequest();

		// Enum valueOf needs the exact constant name; unknown text throws IllegalArgumentException
		// instead of reaching badRequest.
		ATranscodValue.CONTEXT_SOURCE contextSource = ATranscodValue.CONTEXT_SOURCE.valueOf(context);

		return ok(Json.toJson(transcodValueServiceFactory
				.create(req.attrs().get(OBAttrs.OB_CONTEXT))
				.getTranscodValuesLoopSearch(contextSource, idSource, parentIDTemplate, idExtractor, page, limit)));
	}

	@With(TokenAuthenticationAction.class)
	public Result getOverrideTranscodValues(Http.Request req, String context, String idSource, String parentIDTemplate,
			String idExtractor, int page, int limit) {

		// Same checks as getTranscodValues, in another order, which changes nothing.
		if (idSource == null || parentIDTemplate == null || idExtractor == null || context == null)
			return badRequest();

		ATranscodValue.CONTEXT_SOURCE contextSource = ATranscodValue.CONTEXT_SOURCE.valueOf(context);

		return ok(Json.toJson(transcodValueServiceFactory
				.create(req.attrs().get(OBAttrs.OB_CONTEXT))
				.getOverridesLoopSearch(contextSource, idSource, parentIDTemplate, idExtractor, page, limit)));
	}
}
