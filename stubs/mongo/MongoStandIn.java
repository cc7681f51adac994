// Stand-in for the MongoDB server: no MongoDB server is served on this machine, so this starts
// de.bwaldvogel:mongo-java-server with its H2 backend (data kept in one file) on 127.0.0.1.
// Run: java -cp "<test classpath>" stubs/mongo/MongoStandIn.java [dataFile] [port]
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.h2.H2Backend;

import java.io.File;

public class MongoStandIn {
    public static void main(String[] args) throws Exception {
        String dataFile = args.length > 0 ? args[0] : "data/mongo.h2";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 27017;
        new File(dataFile).getAbsoluteFile().getParentFile().mkdirs();
        H2Backend backend = new H2Backend(dataFile);
        MongoServer server = new MongoServer(backend);
        server.bind("127.0.0.1", port);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.shutdown();
            backend.close();
        }));
        System.out.println("MongoDB stand-in listening on 127.0.0.1:" + port + " (" + dataFile + ")");
        Thread.currentThread().join();
    }
}
