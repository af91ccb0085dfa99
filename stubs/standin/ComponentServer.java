// STAND-IN for the remote components, which can't be had here (see README, "Stand-ins").
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Answers GET /&lt;name&gt;/component with the file &lt;name&gt;.xml of
 * its folder (stubs/components by default), and 404 when there is none.
 */
public class ComponentServer {

    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            String[] path = exchange.getRequestURI().getPath().split("/");
            File file = new File(folder, (path.length == 3 ? path[1] : "") + ".xml");
            if (path.length != 3 || !"component".equals(path[2]) || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.getResponseHeaders().set("Content-Type", "application/xml");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Arguments: the port (18089) and the folder (stubs/components). */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18089;
        File folder = new File(args.length > 1 ? args[1] : "stubs/components");
        start(port, folder);
        System.out.println("Component stand-in at http://localhost:" + port + "/ serving " + folder);
    }
}
