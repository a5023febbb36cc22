// A stand-in for the licence server, which can't be had here. It always refuses:
// every request gets 200 and an empty body, which Verifier.descargarLicencia reads
// as "no licence" and returns "". It never hands out a licence.
// Run: java stubs/LicenseServer.java PORT   (listens on 127.0.0.1:PORT)
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class LicenseServer {

    public static void main(final String[] args) throws Exception {
        final int port = Integer.parseInt(args[0]);
        final HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            System.out.println(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Licence server stand-in on http://127.0.0.1:" + port + "/");
    }
}
