/*
 * Tests Verifier's download with a main and a backup licence server, both served by one local HTTP
 * server that routes by path prefix and records every requested path. The main server's empty
 * answer is accepted without asking the backup. A main answer that is not a licence sends the
 * request on to the backup. When both answers fail, the download throws with a fixed message after
 * asking each server once, main first. The remaining tests refuse a non-licence text and null
 * without any server.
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
import java.util.Arrays;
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
	 * The server's handler thread writes this list while the test thread reads it, hence a
	 * copy-on-write list.
	 */
	private final List<String> asked = new CopyOnWriteArrayList<>();
	private HttpServer server;

	// Starts a server on a free loopback port and points licencias.host at its /primary/ path
	// and licencias.backup at its /backup/ path, which answer the two bodies
	private void serve(String primaryBody, String backupBody) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			asked.add(path);
			// Any path not under /primary/ gets the backup body, so routing needs only the two
			// base paths set below.
			byte[] bytes = (path.startsWith("/primary/") ? primaryBody : backupBody).getBytes(StandardCharsets.UTF_8);
			// An empty answer is declared with -1, meaning no body; a nonzero length is sent as it
			// is.
			exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		System.setProperty("licencias.host", base + "/primary/");
		System.setProperty("licencias.backup", base + "/backup/");
	}

	@After
	public void stopServer() {
		System.clearProperty("licencias.host");
		// Both properties are cleared so that a test that starts no server does not reach this
		// stopped one.
		System.clearProperty("licencias.backup");
		if (server != null) server.stop(0);
	}

	@Test
	public void descargarLicenciaReadsAnEmptyBodyAsNoLicence() throws Exception {
		serve("", NOT_A_LICENCE);
		assertEquals("", Verifier.descargarLicencia(RFC));
		assertEquals(Collections.singletonList("/primary/" + RFC), asked);
	}

	@Test
	public void descargarLicenciaAsksTheBackupWhenThePrimaryFails() throws Exception {
		serve(NOT_A_LICENCE, "");
		assertEquals("", Verifier.descargarLicencia(RFC));
		assertEquals(Arrays.asList("/primary/" + RFC, "/backup/" + RFC), asked);
	}

	@Test
	public void descargarLicenciaThrowsWhenBothServersFail() throws Exception {
		serve(NOT_A_LICENCE, NOT_A_LICENCE);
		Exception e = assertThrows(Exception.class, () -> Verifier.descargarLicencia(RFC));
		assertEquals("No se logro descargar la licencia", e.getMessage());
		assertEquals(Arrays.asList("/primary/" + RFC, "/backup/" + RFC), asked);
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
