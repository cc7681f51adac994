/*
 * Shared harness for the integration tests. start launches an in-memory MongoDB server, lets the
 * test class seed the database, and builds the Play application pointed at that server and at a
 * licence URL. Subclasses call start from their own @BeforeClass and rely on stop here for
 * shutdown. Requests are routed through Helpers.route with a localhost Host, so they reach the
 * same HostContext in which login and guest register their tokens directly rather than through a
 * login endpoint. The remaining helpers build requests, parse lax JSON, reach injected services
 * and poll asynchronous work.
 */
import akka.actor.typed.ActorRef;
import akka.stream.javadsl.Source;
import akka.util.ByteString;
import com.drarotro.common.utils.ProgressionIndicator;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.context.OBContextManager;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.dao.user.UserDAOFactory;
import com.drarotro.easycapture.core.model.users.CaptureUser;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.mongodb.client.*;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.AfterClass;
import play.Application;
import play.inject.guice.GuiceApplicationBuilder;
import play.libs.Json;
import play.mvc.*;
import play.test.Helpers;

import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import static com.mongodb.client.model.Filters.eq;
import static org.junit.Assert.assertEquals;

// Starts the real application on an in-process MongoDB and registers sessions behind the licence check.
public abstract class TestApp {
    static MongoServer mongo;
    static Application app;
    /**
     * Handed to the application as the licence server URL in start.
     */
    static String licenceUrl = "http://127.0.0.1:9";

    static void start(Consumer<MongoDatabase> pSeed) {
        mongo = new MongoServer(new MemoryBackend());
        // bind starts the server on a port it picks, which is read back here to build the
        // connection uri.
        String uri = "mongodb://127.0.0.1:" + mongo.bind().getPort();
        // The seeding client is closed before the application starts; it writes into the database
        // that the application reads for host localhost.
        try (MongoClient client = MongoClients.create(uri)) {
            pSeed.accept(client.getDatabase("easycapture_localhost"));
        }
        app = new GuiceApplicationBuilder().configure("easycapture.mongodb.uri", uri)
                .configure("easycapture.licence.serverUrl", licenceUrl).build();
        Helpers.start(app);
    }

    @AfterClass
    public static void stop() {
        // JUnit runs this after a subclass's own @AfterClass, so ScriptsTest's server is stopped
        // before the application.
        Helpers.stop(app);
        mongo.shutdownNow();
    }

    /**
     * Requests carry a localhost Host header, so this is the context that serves them.
     */
    static HostContext context() throws Exception { return inject(OBContextManager.class).getHostContext("localhost"); }

    // The administrator's session, registered as increaseNbClient does once the licence check has passed.
    static String login() throws Exception {
        // A random token gives each call its own session, bound to the admin user read from the
        // database.
        String token = UUID.randomUUID().toString();
        context().getAuthenticationContext().register(token, inject(UserDAOFactory.class).create(context()).findOne(eq("login", "admin")));
        return token;
    }

    // The session of a user with no rights and no buyers
    static String guest() throws Exception {
        context().getAuthenticationContext().register("guest", new CaptureUser());
        return "guest";
    }

    static Result call(String pMethod, String pUri, String pToken, JsonNode pBody) {
        // The Host header names localhost, the host whose context holds the registered tokens.
        var request = new Http.RequestBuilder().method(pMethod).uri(pUri).header("Host", "localhost:9000");
        if (pToken != null) request.header("token", pToken);
        if (pBody != null) request.bodyJson(pBody);
        return Helpers.route(app, request);
    }

    // GET, POST of a lax JSON body ({a:'b'}), or DELETE when the uri starts with "-".
    static Result req(String pUri, String pToken, String pBody) {
        // A leading "-" takes precedence over the body: DELETE is chosen even when a body is
        // given, and the dash is stripped from the uri.
        String method = pUri.startsWith("-") ? "DELETE" : pBody == null ? "GET" : "POST";
        return call(method, pUri.replaceFirst("^-", ""), pToken, pBody == null ? null : parse(pBody));
    }

    // Basic credentials ("login:password") or an API key; POST of a lax JSON or a text body.
    static Result as(String pUri, String pAuth, String pBody) {
        // A colon means Basic credentials, so "bob:p:1" is Base64-encoded whole into an
        // Authorization header; without one the value is sent as an apikey header.
        boolean basic = pAuth.contains(":");
        var request = new Http.RequestBuilder().uri(pUri).header("Host", "localhost")
                .header(basic ? "Authorization" : "apikey", basic ? "Basic " + Base64.getEncoder().encodeToString(pAuth.getBytes()) : pAuth);
        // Without a body the request keeps the builder's default GET method.
        if (pBody != null) request.method("POST");
        // A body starting with "{" is sent as JSON; anything else, such as the encrypted password
        // body in UsersTest, is sent as text.
        if (pBody != null && pBody.startsWith("{")) request.bodyJson(parse(pBody)); else if (pBody != null) request.bodyText(pBody);
        return Helpers.route(app, request);
    }

    static Result req(String pUri, String pToken) { return req(pUri, pToken, null); }
    static Result as(String pUri, String pAuth) { return as(pUri, pAuth, null); }
    static JsonNode get(String pUri, String pToken) { return json(req(pUri, pToken)); }
    /**
     * Lax JSON such as {a:'b'} is read by the BSON Document parser and written back as strict JSON
     * for Play.
     */
    static JsonNode parse(String pLaxJson) { return Json.parse(Document.parse(pLaxJson).toJson()); }
    static String str(Result pResult) { return Helpers.contentAsString(pResult); }
    static JsonNode json(Result pResult) { return Json.parse(str(pResult)); }
    static <T> T inject(Class<T> pClass) { return app.injector().instanceOf(pClass); }
    static MongoCollection<Document> db(String pName) throws Exception { return context().getDatabase().getCollection(pName); }
    static void expect(int pStatus, Result pResult) { assertEquals(pStatus, pResult.status()); }

    static String body(int pStatus, Result pResult) {
        expect(pStatus, pResult);
        return str(pResult);
    }

    static ActorRef<OBCommand> system() {
        // The anonymous TypeLiteral subclass keeps the generic type, so Guice can find the
        // ActorRef<OBCommand> binding.
        return inject(Injector.class).getInstance(Key.get(new TypeLiteral<ActorRef<OBCommand>>() {
        }));
    }

    static String sid(String pToken) throws Exception { return context().getAuthenticationContext().getUserAlreadyConnected(pToken).getSessionID(); }

    // A document-type progression started for the session of pToken
    static ProgressionIndicator progression(String pToken) throws Exception {
        var progression = context().getProgressionIndicatorFromType(ProgressionIndicator.TYPE.DocType);
        // The progression key combines the session id with "admin"; UsersTest checks that removing
        // the session clears it.
        progression.start(ProgressionIndicator.generateTokenUserID(sid(pToken), "admin"), 3);
        return progression;
    }

    static PublicKey publicKey() throws Exception {
        // The endpoint answers, without a token, with a Base64 X.509 RSA public key.
        byte[] key = Base64.getDecoder().decode(str(req("/WSCapture/getPublicKey", null)));
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
    }

    // Multipart POST of the buyer, then name and value pairs, and the text pFile as "file" when not null
    static String upload(String pToken, String pUri, String pFile, String... pKv) {
        // pKv[0] is always sent as the buyer and the rest are read as name and value pairs, so pKv
        // needs at least one value.
        List<Http.MultipartFormData.Part<?>> p = new ArrayList<>(List.of(new Http.MultipartFormData.DataPart("buyer", pKv[0])));
        for (int i = 1; i < pKv.length; i += 2) p.add(new Http.MultipartFormData.DataPart(pKv[i], pKv[i + 1]));
        // The text is sent as a file part named "file", with file name "f" and an empty content
        // type.
        if (pFile != null) p.add(new Http.MultipartFormData.FilePart<>("file", "f", "", Source.single(ByteString.fromString(pFile))));
        return Helpers.contentAsString(Helpers.route(app, Helpers.fakeRequest("POST", pUri).header("token", pToken)
                .bodyMultipart((List) p, play.libs.Files.singletonTemporaryFileCreator(), app.asScala().materializer())));
    }

    static String await(ProgressionIndicator.TYPE t) throws Exception {
        var p = context().getProgressionIndicatorFromType(t).getProgressions().values();
        // Waits at most about 10 seconds and then returns the first progression's result whether
        // it has finished or not; with no progressions allMatch is true and next throws
        // NoSuchElementException.
        for (int i = 0; i < 100 && !p.stream().allMatch(x -> x.isFinished()); i++) Thread.sleep(100);
        return p.iterator().next().getResult();
    }

    // Exports the entry of a new document "a:b.pdf" of type d1 with pOutput after export; the document once sent.
    static Document exportWith(String pToken, String pOutput) throws Exception {
        // Fresh ids keep each export apart from the buyers and documents of earlier calls.
        ObjectId buyer = new ObjectId(), id = new ObjectId();
        db("buyers").insertOne(new Document("_id", buyer));
        db("documents").insertOne(Document.parse("{fileName:'a:b.pdf',documentType:'d1',indexes:{X:'5'}}").append("_id", id).append("buyer", new Document("id", "" + buyer)));
        // Writes a small file named like the document under documents/<id> in the data folder, so
        // the export has a file to send.
        Files.writeString(Files.createDirectories(context().getDataFolder().toPath().resolve("documents/" + id)).resolve("a:b.pdf"), "%PDF");
        // The standard output is set before exporting, so pOutput applies to this bundle.
        req("/WSCapture/setStandardOutput", pToken, "{output:[" + pOutput + "]}");
        req("/WSAccounts/editExportTemplate", pToken, "{templateExport:{name:'t','@type':'AccountingExportTemplateTxtCSV'},buyerIDs:['" + buyer + "']}");
        // Two entry parts both read index X, whose value is 5: a DEBIT on account 6 and a CREDIT
        // on account 4.
        req("/WSAccounts/generateAccountEntry", pToken, "{idDocument:'" + id + "',templateAEParts:[{accountNumber:'6',meaning:'DEBIT',indexID:'X'},"
                + "{accountNumber:'4',meaning:'CREDIT',indexID:'X'}]}");
        // The current bundle for the new buyer is fetched as JSON text and embedded unchanged in
        // the exportBundle body.
        String bundle = str(req("/WSAccounts/getCurrentBundle", pToken, "{buyer:'" + buyer + "',financial:null,ledger:null}"));
        expect(200, req("/WSAccounts/exportBundle", pToken, "{nbStartPiece:1,bundle:" + bundle + "}"));
        // Re-reading from the database returns the document as the export left it.
        return db("documents").find(eq("_id", id)).first();
    }

    static void waitFor(Callable<Boolean> pDone) throws Exception {
        // Tries up to 100 times with 100 ms between tries, about 10 seconds; a RuntimeException
        // from pDone counts as not yet done.
        for (int i = 0; i < 100; i++, Thread.sleep(100)) {
            try {
                if (pDone.call()) return;
            } catch (RuntimeException e) {
                // not yet
            }
        }
        throw new AssertionError("not done");
    }
}
