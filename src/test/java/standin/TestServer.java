/*
 * Deploys the module once per JVM through deploy, which lookup calls first, so any test can begin
 * with a lookup. deploy creates a temporary product folder with the cluster and component settings
 * and starts the HTTP component server on a free port. It then rewrites the realm SQL to point at
 * that port and passes the folder, URL and SQL to JBossServer as system properties before creating
 * it. restoreComponent puts the sample EPG.xml back in the served folder for tests that change it.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.naming.InitialContext;

/**
 * The module deployed once for all tests by the JBoss stand-in, with a product folder and a component server
 * of their own: the synchronizer runs at start, then only when a test calls it.
 */
public final class TestServer {
    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive after its last connection closes.
     * Tests that open their own JDBC connections therefore see the same data as the beans.
     */
    public static final String REALM_URL = "jdbc:h2:mem:test;DB_CLOSE_DELAY=-1";
    public static File product;
    public static File components;
    public static int componentPort;
    private static JBossServer server;

    private TestServer() {
    }

    /**
     * Being synchronized, together with the null check, makes the setup run only once. If setup
     * fails, server stays null, so the next call starts over with new folders.
     */
    public static synchronized JBossServer deploy() throws Throwable {
        if (server == null) {
            product = Files.createTempDirectory("product").toFile();
            Path neptune = Files.createDirectories(product.toPath().resolve("conf/neptune"));
            Files.copy(Path.of("stubs/conf/neptune/cluster.properties"), neptune.resolve("cluster.properties"));
            Files.writeString(neptune.resolve("com.ericsson.cms.neptune.remotecomponents.properties"),
                    "retry_frequency=3600\nconnection_timeout=2000\n");
            components = Files.createTempDirectory("components").toFile();
            // The sample file has to be in place before the server is created, because the
            // synchronizer runs at start.
            restoreComponent();
            // Port 0 lets the system pick a free port, which is read back for the realm data.
            HttpServer http = ComponentServer.start(0, components);
            componentPort = http.getAddress().getPort();
            Path sql = Files.writeString(product.toPath().resolve("realm.sql"), Files.readString(
                    Path.of("stubs/realm.sql")).replace("localhost:18089", "localhost:" + componentPort));
            // These must be set before new JBossServer(), whose constructor reads them.
            System.setProperty("com.sysavio.cms.product.dir", product.getPath());
            System.setProperty("realm.url", REALM_URL);
            System.setProperty("realm.sql", sql.toString());
            server = new JBossServer();
        }
        return server;
    }

    /** Serves the sample EPG registration again. */
    public static void restoreComponent() throws Exception {
        Files.copy(Path.of("stubs/components/EPG.xml"), components.toPath().resolve("EPG.xml"),
                StandardCopyOption.REPLACE_EXISTING);
    }

    public static <T> T lookup(String jndiName, Class<T> type) throws Throwable {
        deploy();
        return type.cast(new InitialContext().lookup(jndiName));
    }
}
