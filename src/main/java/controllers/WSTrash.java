package controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.drarotro.common.request.OBAttrs;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.model.bean.DocumentInfoContainer;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.model.users.USER_DISPLAY;
import com.drarotro.easycapture.core.services.document.IDocumentBeanService;
import com.drarotro.easycapture.core.services.document.IDocumentBeanServiceFactory;
import com.drarotro.easycapture.core.services.document.IDocumentService;
import com.drarotro.easycapture.core.services.document.IDocumentServiceFactory;

import controllers.authentication.TokenAuthenticationAction;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Singleton;

import play.libs.Json;
import play.mvc.Action;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.With;

/**
 * Trash endpoints for listing, deleting and restoring documents, each building a document service
 * for the current request from the request's OB_CONTEXT attribute.
 */
@Singleton
public class WSTrash extends Controller {

    /**
     * Factories are held rather than services because each handler needs a service bound to the
     * HostContext of its own request.
     */
    private final IDocumentBeanServiceFactory documentBeanServiceFactory;
    private final IDocumentServiceFactory documentServiceFactory;

    @Inject
    public WSTrash(IDocumentBeanServiceFactory pIDocumentBeanServiceFactory, IDocumentServiceFactory pIDocumentServiceFactory) {
        this.documentBeanServiceFactory = pIDocumentBeanServiceFactory;
        this.documentServiceFactory = pIDocumentServiceFactory;
    }

    @With(TokenAuthenticationAction.class)
    public Result listFiltredDocumentsInTrash(Http.Request request,
                                              String limit, String page, String buyer, String pDocumentType, String state, String text) {
        // The user is optional here, so a missing USER attribute passes null into the query,
        // whereas the delete and restore handlers read it with get.
        OBUser user = request.attrs().getOptional(OBAttrs.USER)
                .orElse(null);
        // limit and page arrive as strings, so a non-numeric value such as "ten" makes
        // Integer.parseInt throw NumberFormatException before any query runs; the display mode is
        // always CAPTURE and the last two arguments are always null and true.
        DocumentInfoContainer res = documentServiceFactory.create(request.attrs().get(OBAttrs.OB_CONTEXT)).getFilteredInvoiceDocs(user,
                Integer.parseInt(limit),
                Integer.parseInt(page),
                buyer,
                pDocumentType,
                state,
                USER_DISPLAY.CAPTURE, text,
                null, true);

        if (res != null) {
            return ok(Json.toJson(res));
        } else {
            // A null container is the only failure case checked, and it becomes a 500 with a
            // plain-text message.
            return internalServerError("can't serve list of documents.");
        }
    }

    @With(TokenAuthenticationAction.class)
    public Result deleteTrashDocument(Http.Request request) {
        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        OBUser user = request.attrs().get(OBAttrs.USER);
        List<String> documents = null;
        // asJson gives null for a non-JSON body, which leaves documents null and so leads to a
        // full flush below.
        JsonNode json = request.body().asJson();
        if (json != null && json.get("documents") != null) {
            // An explicit empty array such as {"documents": []} deletes nothing.
            documents = Arrays.stream(Json.fromJson(json.get("documents"), String[].class)).collect(Collectors.toList());
        }
        final IDocumentBeanService documentBeanService = documentBeanServiceFactory.create(hostContext);

        // No explicit document list means the whole trash is emptied
        if (documents == null) {
            // For example, a request with no body or with {"other": 1} reaches this branch and
            // empties the whole trash for this user.
            documentBeanService.flushTrash(user);
        } else {
            // Each id gets its own delete call in array order, and duplicate ids are passed
            // through as given.
            documents.forEach(d -> documentBeanService.deleteDocument(d, user));
        }

        // The same "OK" body is returned on both branches, since no result from the service is
        // checked.
        return ok("OK");
    }


    @With(TokenAuthenticationAction.class)
    public Result restoreDocumentsFromTrash(Http.Request request) {
        HostContext hostContext = request.attrs().get(OBAttrs.OB_CONTEXT);
        OBUser user = request.attrs().get(OBAttrs.USER);
        JsonNode json = request.body().asJson();
        // Unlike deletion, a missing "documents" key is rejected with 400 here instead of acting
        // on the whole trash.
        if (json != null && json.get("documents") != null) {
            List<String> documents = Arrays.stream(Json.fromJson(json.get("documents"), String[].class)).collect(Collectors.toList());
            // The whole list goes to the service in a single call.
            documentBeanServiceFactory.create(hostContext).restoreDocumentsFromTrash(documents,
                    user);
            return ok("OK");
        } else {
            return Controller.badRequest("Missing parameter [documents]");
        }

    }

}
