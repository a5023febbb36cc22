/*
 * Tests Verifier against a local HTTP server that answers every request with one fixed body and
 * records each requested path. The download tests check two outcomes: an empty body yields ""
 * after one request, and a body that is not a licence throws with a fixed message. The other tests
 * call the checks directly, with no server, and expect refusal.
 */
package com.zenvetec.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class VerifierTest {

    private static final String RFC = "ABC010101XYZ";
    // Base64 of "RFC=ABC010101XYZ\nESTACION=1", not encrypted with the maker's key
    private static final String NOT_A_LICENCE = "UkZDPUFCQzAxMDEwMVhZWgpFU1RBQ0lPTj0x";

    /**
     * The server's handler thread fills this list while the test thread reads it, so a
     * copy-on-write list lets the assertions see each recorded path.
     */
    private final List<String> asked = new CopyOnWriteArrayList<>();
    private HttpServer server;

    // Starts a licence server on a free loopback port that answers body, and points licencias.host at it
    private void serve(final String body) throws IOException {
        // Port 0 lets the system pick a free port, which is read back below; backlog 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body, so an empty answer is sent without
            // chunked encoding.
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.setProperty("licencias.host", "http://127.0.0.1:" + server.getAddress().getPort() + "/licencias/");
    }

    @After
    public void stopServer() {
        // Cleared so that a later test, or one that starts no server, does not inherit a host
        // pointing at this stopped server.
        System.clearProperty("licencias.host");
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void descargarLicenciaReadsAnEmptyBodyAsNoLicence() throws Exception {
        serve("");
        assertEquals("", Verifier.descargarLicencia(RFC));
        // Exactly one request, to the configured base plus the RFC, shows that the empty answer is
        // taken as final with no retry.
        assertEquals(Collections.singletonList("/licencias/" + RFC), asked);
    }

    @Test
    public void descargarLicenciaThrowsOnABodyThatIsNotALicence() throws Exception {
        serve(NOT_A_LICENCE);
        final Exception e = assertThrows(Exception.class, () -> Verifier.descargarLicencia(RFC));
        assertEquals("No se logro descargar la licencia", e.getMessage());
    }

    @Test
    public void refusesATextThatIsNotALicenceOfTheEmbeddedKey() {
        assertFalse(Verifier.verifyLicense(NOT_A_LICENCE, RFC));
        assertFalse(Verifier.verifyLicense(NOT_A_LICENCE, RFC, "1"));
        assertNull(Verifier.esForLicense(NOT_A_LICENCE, RFC));
    }

    @Test
    public void refusesANullLicence() {
        assertFalse(Verifier.verifyLicense(null, RFC));
        assertFalse(Verifier.verifyLicense(null, RFC, "1"));
        assertNull(Verifier.esForLicense(null, RFC));
    }
}
