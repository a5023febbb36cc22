/*
 * Downloads and checks licenses whose text is Base64 that decrypts, under an embedded RSA public
 * key, into a properties list. descargarLicencia fetches that text over HTTP from a base address,
 * which the licencias.host system property can override, with the RFC appended. It returns the
 * text only when decrypt accepts it, or "" when the body is empty. verifyLicense and esForLicense
 * each decrypt the text and require its RFC property to equal the given RFC, then read the
 * ESTACION property as a pipe-separated list. decrypt returns null on any failure, and callers
 * treat that as an invalid license.
 */
package com.zenvetec.license;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyManagementException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.net.ssl.SSLContext;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.bouncycastle.jcajce.provider.asymmetric.rsa.BCRSAPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMReader;

public class Verifier {

    /**
     * The RFC is appended directly to this base, so the base must end with the slash.
     */
    private static final String HOST_LICENCIAS = "http://licencias.example/licencias_e3000/licences/generate/";

    private Verifier() {
    }

    /**
     * Returns the license text, or "" for an empty body; throws when there is no entity, when the
     * body is 1 to 5 bytes, or when a longer body fails to decrypt.
     */
    public static String descargarLicencia(final String rfc) throws Exception {
        final DefaultHttpClient httpclient = new DefaultHttpClient();
        // Registers an https scheme, so a licencias.host override that uses https can connect.
        fixForSSL(httpclient);
        httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
                HttpVersion.HTTP_1_1);
        final HttpGet request = new HttpGet(System.getProperty("licencias.host", HOST_LICENCIAS) + rfc);
        final HttpResponse response = httpclient.execute(request);
        final HttpEntity resEntity = response.getEntity();
        if (resEntity != null) {
            final InputStream contentStream = resEntity.getContent();
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            final byte[] data = new byte[1024];
            int nRead;
            // Reads the whole body in 1024-byte chunks until the stream ends.
            while ((nRead = contentStream.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }
            buffer.flush();
            final byte[] byteBuffer = buffer.toByteArray();
            // Bodies of five bytes or fewer skip decryption; of those, only an empty body reaches
            // the return of "".
            if (byteBuffer.length > 5) {
                final String newString = new String(byteBuffer, 0,
                        byteBuffer.length, "UTF8");
                // The decrypted properties are thrown away here; the call only confirms that the
                // text decrypts.
                if (decrypt(newString) != null) {
                    return newString;

                }
            }
            // Si la longitud es 0, quiere decir que no hay licencia.
            if (byteBuffer.length == 0) {
                return "";
            }
        }
        throw new Exception("No se logro descargar la licencia");
    }

    /**
     * True only when the license decrypts and its RFC property exactly equals rfc, case included;
     * a null rfc gives false.
     */
    public static boolean verifyLicense(final String license, final String rfc) {
        final Properties properties = decrypt(license);
        if (properties == null) {
            return false;
        }
        final String rfc_licencia = properties.getProperty("RFC");
        if (rfc_licencia == null) {
            return false;
        }
        return rfc_licencia.equals(rfc);
    }

    /**
     * Adds the check that es is one whole ESTACION entry; for example, ESTACION=A|B accepts "B"
     * but not "A|B".
     */
    public static boolean verifyLicense(final String license, final String rfc, final String es) {
        final Properties properties = decrypt(license);
        if (properties == null) {
            return false;
        }
        final String rfc_licencia = properties.getProperty("RFC");
        if (rfc_licencia == null) {
            return false;
        }
        if (!rfc_licencia.equals(rfc)) {
            return false;
        }
        final String esPack = properties.getProperty("ESTACION");
        if (esPack == null) {
            return false;
        }
        // split takes a regular expression, so the pipe must be escaped; trailing empty entries
        // are dropped.
        final String[] est_licences = esPack.split("\\|");
        return Arrays.asList(est_licences).contains(es);
    }

    /**
     * Applies the same RFC check as verifyLicense but signals every failure with null, otherwise
     * returning the station names.
     */
    public static String[] esForLicense(final String license, final String rfc) {
        final Properties properties = decrypt(license);
        if (properties == null) {
            return null;
        }
        final String rfc_licencia = properties.getProperty("RFC");
        if (rfc_licencia == null) {
            return null;
        }
        if (!rfc_licencia.equals(rfc)) {
            return null;
        }
        final String esPack = properties.getProperty("ESTACION");
        if (esPack == null) {
            return null;
        }
        return esPack.split("\\|");
    }

    /**
     * Decrypts the Base64 text with the embedded public key and parses the plaintext as a
     * properties file; null input or any exception yields null.
     */
    private static Properties decrypt(final String datos) {
        // Runs on every call; addProvider leaves an already installed provider of the same name in
        // place.
        Security.addProvider(new BouncyCastleProvider());
        final String keyPath = ""
                + "-----BEGIN PUBLIC KEY-----\n"
                + "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCZJCwGxf1R25SOc9p+VivCa6as\n"
                + "jXaL+2Lj1vo05TM04QrZRhZqnTRMAT5UslHfcl9FiQ1gcw6EV4LvfCWan+XMmZE8\n"
                + "VduecmhiHvqdDNUgx4EeMjKy+7jmqXkbhkQjsaG24e7R1vgHT67ogeda7Ou1VieN\n"
                + "ePmdSpK5StTuZHWYdwIDAQAB\n"
                + "-----END PUBLIC KEY-----\n";

        try {
            if (datos == null) {
                return null;
            }
            // The "BC" provider name resolves only because of the registration above.
            final Cipher asymmetricCipher = Cipher.getInstance("RSA/NONE/PKCS1Padding", "BC");
            final InputStream is = new ByteArrayInputStream(keyPath.getBytes());
            final BufferedReader br = new BufferedReader(new InputStreamReader(is));
            final PEMReader r = new PEMReader(br);
            final BCRSAPublicKey kp = (BCRSAPublicKey) r.readObject();
            asymmetricCipher.init(Cipher.DECRYPT_MODE, kp);
            final byte[] plainText = asymmetricCipher.doFinal(Base64.decodeBase64(datos));
            final InputStream is_plain_ini = new ByteArrayInputStream(plainText);
            final Properties p = new Properties();
            // InputStreamReader decodes the plaintext with the platform default charset.
            p.load(new InputStreamReader(is_plain_ini));
            return p;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Registers an https scheme on this client's connection manager that uses the default trust
     * managers and browser-compatible hostname checking; on failure the stack trace is printed and
     * nothing is registered.
     */
    public static void fixForSSL(final DefaultHttpClient httpclient) {
        try {
            final SSLContext sslContext = SSLContext.getInstance("SSL");
            // use the platform's default trust managers
            try {
                // Null key and trust manager arrays make init use the installed defaults.
                sslContext.init(null, null, new SecureRandom());
            } catch (final KeyManagementException e) {
            }
            final SSLSocketFactory ssf = new SSLSocketFactory(sslContext,
                    SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            final ClientConnectionManager ccm = httpclient.getConnectionManager();
            final SchemeRegistry sr = ccm.getSchemeRegistry();
            sr.register(new Scheme("https", 443, ssf));
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }
}
