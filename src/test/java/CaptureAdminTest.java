/*
 * Tests admin routes of the capture web service against local servers started in the test. An
 * in-process HTTP server answers every licence request with a REFUSED status, so licences stay
 * empty until it is stopped and the request fails with a network error. Other tests cover a
 * database export that archives one buyer's older documents, progression resets, and FTP/SFTP
 * connection checks tied to a known_hosts file. Seeding gives two buyers, three documents that
 * differ by buyer and year, and a licence key K.
 */
import akka.stream.javadsl.Source;
import akka.util.ByteString;
import com.drarotro.common.license.qlm.exception.QLMNetworkException;
import com.drarotro.easycapture.core.services.license.ILicenceServiceFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.*;
import play.mvc.*;
import play.mvc.Http.MultipartFormData.FilePart;
import play.test.Helpers;

import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.List;

import static org.junit.Assert.*;

public class CaptureAdminTest extends TestApp {
    /**
     * B is a new random buyer id on each run.
     */
    static final String B = new ObjectId().toHexString(), C = "/WSCapture/";
    /**
     * Static so the licence test can stop it and make the licence server unreachable.
     */
    static HttpServer licences;

    @BeforeClass
    public static void startApp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when licenceUrl is built.
        licences = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        licences.createContext("/", x -> {
            // 20 is the exact byte length of the JSON written next.
            x.sendResponseHeaders(200, 20);
            x.getResponseBody().write("{\"status\":\"REFUSED\"}".getBytes());
            x.close();
        });
        licences.start();
        // Assigned before start is called.
        licenceUrl = "http://127.0.0.1:" + licences.getAddress().getPort();
        start(db -> {
            // The second buyer gets a generated id. An export of B should list only one buyer.
            db.getCollection("buyers").insertMany(List.of(new Document("_id", new ObjectId(B)), new Document()));
            // "old" (2020) and "new" (2030) belong to B, and "other" belongs to another buyer.
            // Exporting B with docsDateTo 2025 gives two documents and archives only "old".
            db.getCollection("documents").insertMany(List.of(doc("old", B, 2020), doc("other", "x", 2020), doc("new", B, 2030)));
            db.getCollection("licences").insertOne(new Document("activationKey", "K"));
        });
    }

    static Document doc(String pName, String pBuyer, int pYear) {
        return new Document("fileName", pName).append("buyer", new Document("id", pBuyer))
                .append("creationDate", pYear + "-06-01T00:00:00.000+00:00");
    }

    static JsonNode read(Path pDir, String pFile) throws Exception { return play.libs.Json.parse(Files.readString(pDir.resolve(pFile))); }

    static Result ftp(String pToken, String pType, int pPort, String pPassword) {
        return req(C + "testFTPConnexion", pToken, "{ftpOption:{'@type':'" + pType + "Option',host:'127.0.0.1',port:" + pPort
                + ",login:'bob',password:'" + pPassword + "'}}");
    }

    @Test
    public void licencesAreRefusedOrUnreachable() throws Exception {
        // Runs the licence check directly. The refusal leaves no licences and zero allowed
        // clients.
        inject(ILicenceServiceFactory.class).create(context()).checkLicences();
        var info = get(C + "getLicenceInfos", login());
        assertEquals(0, info.get("licences").size());
        assertEquals(0, info.get("nbClientsAllowed").asInt());
        String add = C + "addNewLicence", key = "{activationKey:'K'}";
        // 406 while the server refuses. After stop(0) the call throws with a QLMNetworkException
        // cause, and no licence is stored.
        expect(406, as(add, "admin:admin", key));
        licences.stop(0);
        var e = assertThrows(RuntimeException.class, () -> as(add, "admin:admin", key));
        assertTrue(e.getCause() instanceof QLMNetworkException);
        assertEquals(0, db("licences").countDocuments());
    }

    @Test
    public void exportOfOneBuyerArchivesItsOldDocuments() throws Exception {
        String t = login(), body = "{exportFolder:'t1',buyer:'" + B + "',archiveDocs:true,docsDateTo:'2025-01-01'}";
        expect(200, req(C + "exportDb", t, body));
        waitFor(() -> !get(C + "getExportDbStatus", t).get("state").asText().equals("RUNNING"));
        var s = get(C + "getExportDbStatus", t);
        assertEquals("DONE", s.get("state").asText());
        var dir = Path.of(s.get("exportPath").asText());
        assertEquals(2, read(dir, "documents.json").size());
        assertEquals(1, read(dir, "buyers.json").size());
        // The last written file is at index done-1 of files. Its first record is the archived
        // "old" document.
        assertEquals("old", read(dir, s.get("files").get(s.get("done").asInt() - 1).asText()).get(0).get("fileName").asText());
        // Three seeded documents minus the archived one leaves two.
        assertEquals(2, db("documents").countDocuments());
    }

    @Test
    public void progressionResetForOneUserOrAll() throws Exception {
        String t = login(), reset = C + "forceResetProgression?indicator=DOCUMENT_TYPE";
        var p = progression(t);
        p.start("other", 1);
        // Adding a progression for user "other" brings the list to two.
        assertEquals(2, get(C + "getProgressionState?indicator=DOCUMENT_TYPE", t).get("progressions").size());
        expect(401, req(reset, guest(), "{forceForAllUser:true}"));
        // Without forceForAllUser only the caller's progression is reset, leaving "other". With
        // it, all are cleared.
        call("POST", reset, t, null);
        assertEquals("[other]", p.getProgressions().keySet().toString());
        req(reset, t, "{forceForAllUser:true}");
        assertTrue(p.getProgressions().isEmpty());
    }

    @Test
    public void ftpAndSftpWithKnownHosts() throws Exception {
        String t = login(), known = C + "getKnowHosts";
        var factory = new FtpServerFactory();
        var user = new BaseUser();
        user.setName("bob");
        user.setPassword("pw");
        Path home = Files.createTempDirectory("ftp");
        user.setHomeDirectory(home.toString());
        user.setAuthorities(List.of(new WritePermission()));
        // Account bob/pw, with write permission on a temporary home folder.
        factory.getUserManager().save(user);
        var listener = new ListenerFactory();
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        var ftp = (DefaultFtpServer) factory.createServer();
        ftp.start();
        var ssh = SshServer.setUpDefaultServer();
        ssh.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Any user with password "pw" is accepted over SSH.
        ssh.setPasswordAuthenticator((n, pw, s) -> "pw".equals(pw));
        ssh.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        ssh.start();
        try {
            int fp = ftp.getListener("default").getPort(), sp = ssh.getPort();
            expect(200, ftp(t, "FTP", fp, "pw"));
            assertEquals("Connexion failed", str(ftp(t, "FTP", fp, "no")));
            // Exports a document with FTP output after export. The file a_b.pdf must hold %PDF and
            // no outputs may stay pending.
            Document sent = exportWith(t, "{usage:'AFTER_EXPORT',outputMethod:'FTP',ftpOption:{'@type':'FTPOption',host:'127.0.0.1',port:" + fp + ",login:'bob',password:'pw'}}");
            assertEquals("%PDF[]", Files.readString(home.resolve("a_b.pdf")) + sent.get("documentOutputs", Document.class).get("pendingOutputs"));
            db("documents").deleteOne(new Document("_id", sent.get("_id")));
            req("-" + C + "deleteKnowHostsFile", t);
            // With no known_hosts file the SFTP host key is not known and the check fails with
            // 400.
            expect(400, ftp(t, "SFTP", sp, "pw"));
            // Builds a known_hosts line "[host]:port key" from the server's own generated public
            // key.
            String line = "[127.0.0.1]:" + sp + " " + PublicKeyEntry.toString(ssh.getKeyPairProvider().loadKeys(null).iterator().next().getPublic());
            var upload = new Http.RequestBuilder().method("POST").uri(C + "setKnowHosts").header("Host", "localhost").header("token", t)
                    .bodyMultipart(List.of(new FilePart<>("f", "known_hosts", "text/plain", Source.single(ByteString.fromString(line)))),
                    play.libs.Files.singletonTemporaryFileCreator(), app.asScala().materializer());
            expect(200, Helpers.route(app, upload));
            // The stored file returns exactly the uploaded line.
            assertEquals(line, Helpers.contentAsString(req(known, t), app.asScala().materializer()).trim());
            expect(200, ftp(t, "SFTP", sp, "pw"));
            req("-" + C + "deleteKnowHostsFile", t);
            // Once the file is deleted the route answers 204 with no content.
            expect(204, req(known, t));
        } finally {
            // Both servers are stopped even when an assertion fails.
            ftp.stop();
            ssh.stop();
        }
    }
}
