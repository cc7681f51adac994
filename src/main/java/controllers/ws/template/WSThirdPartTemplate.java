/*
 * Play controller that exposes third-party template lookups and index edits as web actions, each
 * guarded by TokenAuthenticationAction. Every action builds a fresh service from the injected
 * factory, passing the request's OB_CONTEXT attribute. It then hands its path arguments to that
 * service and returns the service's result serialized as JSON. The injected factory is the only
 * state kept between requests.
 */
package controllers.ws.template;

import com.google.inject.Inject;
import com.drarotro.common.request.OBAttrs;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractor;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.template.IThirdPartTemplateService;
import com.drarotro.easycapture.core.services.template.IThirdPartTemplateServiceFactory;
import com.drarotro.easycapture.core.template.ThirdPartTemplate;

import controllers.authentication.TokenAuthenticationAction;

import javax.inject.Singleton;

import models.request.OBObjectID;

import play.libs.Json;
import play.mvc.Action;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.With;

@Singleton
public class WSThirdPartTemplate extends Controller {

	/**
	 * Only field; services are not cached here, so each request gets a service bound to its own
	 * context.
	 */
	private final IThirdPartTemplateServiceFactory	thirdPartTemplateServiceFactory;

	@Inject
	public WSThirdPartTemplate(IThirdPartTemplateServiceFactory pIThirdPartTemplateServiceFactory) {
		super();
		this.thirdPartTemplateServiceFactory = pIThirdPartTemplateServiceFactory;
	}

	/**
	 * The OB_CONTEXT attribute, and USER in other actions, is read from the request, so this
	 * action depends on those attributes being present when it runs.
	 */
	@With(TokenAuthenticationAction.class)
	public Result getFromThirdPartType(Http.Request request, String thirdPartTypeID) {
		IThirdPartTemplateService thirdPartTemplateService = thirdPartTemplateServiceFactory
				.create(request.attrs().get(OBAttrs.OB_CONTEXT));

		ThirdPartTemplate thirdPartTemplate = thirdPartTemplateService.loadByThirdPartType(thirdPartTypeID);

		// A null template from the service is reported as a 500 with a plain-text message, not as
		// a not-found status.
		if (thirdPartTemplate != null)
			return Action.ok(Json.toJson(thirdPartTemplate));

		return internalServerError("can't get thirdPartTemplate from thirdPartType");
	}

	@With(TokenAuthenticationAction.class)
	public Result editIndex(Http.Request request, OBObjectID pTemplateID) {
		// The request body is bound to a DocIndexExtractor through Play's JSON support; the acting
		// user is passed along so the service can attribute the change.
		DocIndexExtractor extractor = Json.fromJson(request.body().asJson(), DocIndexExtractor.class);
		OBUser login = request.attrs().get(OBAttrs.USER);
		return ok(Json.toJson(thirdPartTemplateServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT))
				.editIndex(pTemplateID.getId(), extractor, login)));
	}

	@With(TokenAuthenticationAction.class)
	public Result deleteIndex(Http.Request request, OBObjectID pTemplateID, String pExtractorID) {
		OBUser login = request.attrs().get(OBAttrs.USER);
		thirdPartTemplateServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT))
				.deleteIndex(pTemplateID.getId(), pExtractorID, login);
		// Answers an empty 200 whatever deleteIndex does, so the client gets no payload confirming
		// the removal.
		return ok();
	}

	@With(TokenAuthenticationAction.class)
	public Result getFromBuyer(Http.Request request, String pBuyerID) {
		return ok(Json.toJson(thirdPartTemplateServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT))
				.getFromBuyer(pBuyerID)));
	}
}
