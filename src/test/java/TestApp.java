import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.context.OBContextManager;
import com.drarotro.easycapture.core.dao.user.UserDAOFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import org.junit.AfterClass;
import play.Application;
import play.inject.guice.GuiceApplicationBuilder;
import play.mvc.Http;
import play.mvc.Result;
import play.test.Helpers;

import java.util.UUID;
import java.util.function.Consumer;

/**
 * Starts the real application on an in-process MongoDB (memory backend) and registers sessions behind the licence check.
 */
public abstract class TestApp {
    protected static MongoServer mongo;
    protected static Application app;
    protected static String licenceUrl = "http://127.0.0.1:9";

    protected static void start(Consumer<MongoDatabase> pSeed) {
        mongo = new MongoServer(new MemoryBackend());
        String uri = "mongodb://127.0.0.1:" + mongo.bind().getPort();
        try (MongoClient client = MongoClients.create(uri)) {
            pSeed.accept(client.getDatabase("easycapture_localhost"));
        }
        app = new GuiceApplicationBuilder().configure("easycapture.mongodb.uri", uri)
                .configure("easycapture.licence.serverUrl", licenceUrl).build();
        Helpers.start(app);
    }

    @AfterClass
    public static void stop() {
        Helpers.stop(app);
        mongo.shutdownNow();
    }

    protected static HostContext context() throws Exception {
        return app.injector().instanceOf(OBContextManager.class).getHostContext("localhost");
    }

    /**
     * A session of the administrator, registered as increaseNbClient does once the licence check has passed.
     */
    protected static String login() throws Exception {
        String token = UUID.randomUUID().toString();
        context().getAuthenticationContext().register(token,
                app.injector().instanceOf(UserDAOFactory.class).create(context()).findOne(Filters.eq("login", "admin")));
        return token;
    }

    protected static Result call(String pMethod, String pUri, String pToken, JsonNode pBody) {
        Http.RequestBuilder request = new Http.RequestBuilder().method(pMethod).uri(pUri).header("Host", "localhost:9000");
        if (pToken != null) {
            request.header("token", pToken);
        }
        if (pBody != null) {
            request.bodyJson(pBody);
        }
        return Helpers.route(app, request);
    }
}
