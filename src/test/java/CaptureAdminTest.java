import akka.stream.javadsl.Source;
import akka.util.ByteString;
import com.drarotro.common.license.qlm.exception.QLMNetworkException;
import com.drarotro.common.utils.ProgressionIndicator;
import com.drarotro.easycapture.core.services.license.ILicenceServiceFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.BeforeClass;
import org.junit.Test;
import play.libs.Files;
import play.libs.Json;
import play.mvc.Http;
import play.mvc.Result;
import play.test.Helpers;

import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import static org.junit.Assert.*;
import static play.test.Helpers.contentAsString;

public class CaptureAdminTest extends TestApp {
    static final String B = new ObjectId().toHexString();
    static HttpServer licences;

    @BeforeClass
    public static void startApp() throws Exception {
        licences = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        licences.createContext("/", x -> {
            x.sendResponseHeaders(200, 20);
            x.getResponseBody().write("{\"status\":\"REFUSED\"}".getBytes());
            x.close();
        });
        licences.start();
        licenceUrl = "http://127.0.0.1:" + licences.getAddress().getPort();
        start(db -> {
            db.getCollection("buyers").insertMany(List.of(new Document("_id", new ObjectId(B)), new Document()));
            db.getCollection("documents").insertMany(List.of(doc("old", B, 2020), doc("other", "x", 2020), doc("new", B, 2030)));
            db.getCollection("licences").insertOne(new Document("activationKey", "K"));
        });
    }

    static Document doc(String pName, String pBuyer, int pYear) {
        return new Document("fileName", pName).append("buyer", new Document("id", pBuyer)).append("creationDate", pYear + "-06-01T00:00:00.000+00:00");
    }

    static JsonNode json(Result r) {
        return Json.parse(contentAsString(r));
    }

    static JsonNode read(Path pFile) throws Exception {
        return Json.parse(java.nio.file.Files.readString(pFile));
    }

    @Test
    public void licencesAreRefusedOrUnreachable() throws Exception {
        app.injector().instanceOf(ILicenceServiceFactory.class).create(context()).checkLicences();
        JsonNode info = json(call("GET", "/WSCapture/getLicenceInfos", login(), null));
        assertEquals(0, info.get("licences").size());
        assertEquals(0, info.get("nbClientsAllowed").asInt());
        Http.RequestBuilder add = new Http.RequestBuilder().method("POST").uri("/WSCapture/addNewLicence").header("Host", "localhost")
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes())).bodyJson(Json.newObject().put("activationKey", "K"));
        assertEquals(406, Helpers.route(app, add).status());
        licences.stop(0);
        assertTrue(assertThrows(RuntimeException.class, () -> Helpers.route(app, add)).getCause() instanceof QLMNetworkException);
        assertEquals(0, context().getDatabase().getCollection("licences").countDocuments());
    }

    @Test
    public void exportOfOneBuyerArchivesItsOldDocuments() throws Exception {
        String t = login();
        assertEquals(200, call("POST", "/WSCapture/exportDb", t, Json.newObject().put("exportFolder", "t1").put("buyer", B)
                .put("archiveDocs", true).put("docsDateTo", "2025-01-01")).status());
        JsonNode s = null;
        for (int i = 0; i < 50 && (s == null || "RUNNING".equals(s.get("state").asText())); i++, Thread.sleep(100)) {
            s = json(call("GET", "/WSCapture/getExportDbStatus", t, null));
        }
        assertEquals("DONE", s.get("state").asText());
        Path dir = Path.of(s.get("exportPath").asText());
        assertEquals(2, read(dir.resolve("documents.json")).size());
        assertEquals(1, read(dir.resolve("buyers.json")).size());
        assertEquals("old", read(dir.resolve(s.get("files").get(s.get("done").asInt() - 1).asText())).get(0).get("fileName").asText());
        assertEquals(2, context().getDatabase().getCollection("documents").countDocuments());
    }

    @Test
    public void progressionResetForOneUserOrAll() throws Exception {
        String t = login();
        ProgressionIndicator p = context().getProgressionIndicatorFromType(ProgressionIndicator.TYPE.DocType);
        p.start(ProgressionIndicator.generateTokenUserID(context().getAuthenticationContext().getUserAlreadyConnected(t).getSessionID(), "admin"), 3);
        p.start("other", 1);
        assertEquals(2, json(call("GET", "/WSCapture/getProgressionState?indicator=DOCUMENT_TYPE", t, null)).get("progressions").size());
        call("POST", "/WSCapture/forceResetProgression?indicator=DOCUMENT_TYPE", t, null);
        assertEquals("[other]", p.getProgressions().keySet().toString());
        call("POST", "/WSCapture/forceResetProgression?indicator=DOCUMENT_TYPE", t, Json.newObject().put("forceForAllUser", true));
        assertTrue(p.getProgressions().isEmpty());
    }

    @Test
    public void ftpAndSftpWithKnownHosts() throws Exception {
        String t = login();
        FtpServerFactory f = new FtpServerFactory();
        BaseUser u = new BaseUser();
        u.setName("bob");
        u.setPassword("pw");
        u.setHomeDirectory(java.nio.file.Files.createTempDirectory("ftp").toString());
        f.getUserManager().save(u);
        ListenerFactory l = new ListenerFactory();
        l.setPort(0);
        f.addListener("default", l.createListener());
        DefaultFtpServer ftp = (DefaultFtpServer) f.createServer();
        ftp.start();
        SshServer ssh = SshServer.setUpDefaultServer();
        ssh.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        ssh.setPasswordAuthenticator((n, pw, s) -> "pw".equals(pw));
        ssh.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        ssh.start();
        try {
            int fp = ftp.getListener("default").getPort(), sp = ssh.getPort();
            assertEquals(200, ftpTest(t, "FTPOption", fp, "pw").status());
            assertEquals("Connexion failed", contentAsString(ftpTest(t, "FTPOption", fp, "no")));
            call("DELETE", "/WSCapture/deleteKnowHostsFile", t, null);
            assertEquals(400, ftpTest(t, "SFTPOption", sp, "pw").status());
            String line = "[127.0.0.1]:" + sp + " " + PublicKeyEntry.toString(ssh.getKeyPairProvider().loadKeys(null).iterator().next().getPublic());
            assertEquals(200, Helpers.route(app, new Http.RequestBuilder().method("POST").uri("/WSCapture/setKnowHosts").header("Host", "localhost").header("token", t)
                    .bodyMultipart(List.of(new Http.MultipartFormData.FilePart<>("f", "known_hosts", "text/plain", Source.single(ByteString.fromString(line)))),
                            Files.singletonTemporaryFileCreator(), app.asScala().materializer())).status());
            assertEquals(line, contentAsString(call("GET", "/WSCapture/getKnowHosts", t, null), app.asScala().materializer()).trim());
            assertEquals(200, ftpTest(t, "SFTPOption", sp, "pw").status());
            call("DELETE", "/WSCapture/deleteKnowHostsFile", t, null);
            assertEquals(204, call("GET", "/WSCapture/getKnowHosts", t, null).status());
        } finally {
            ftp.stop();
            ssh.stop();
        }
    }

    static Result ftpTest(String pToken, String pType, int pPort, String pPassword) {
        return call("POST", "/WSCapture/testFTPConnexion", pToken, Json.parse("{\"ftpOption\":{\"@type\":\"" + pType
                + "\",\"host\":\"127.0.0.1\",\"port\":" + pPort + ",\"login\":\"bob\",\"password\":\"" + pPassword + "\"}}"));
    }
}
