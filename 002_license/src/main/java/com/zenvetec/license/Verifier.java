/*
 * Fetches and checks licenses: a license is Base64 text that the embedded RSA public key decrypts
 * into Java properties, from which RFC and ESTACION are read. descargarLicencia asks the primary
 * host and, on any exception, the backup host, over a client prepared by fixForSSL. It returns the
 * raw text only when that text decrypts or the body is empty. verifyLicense and esForLicense each
 * run decrypt again on the stored text, then require the RFC property to equal the caller's rfc
 * before using the pipe-separated ESTACION list.
 */
package com.zenvetec.license;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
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
    * PEM public key text, parsed again on every decrypt call; decryption with it succeeds only for
    * blocks whose PKCS#1 padding checks out under this key.
    */
   private static final String KEY_PATH = "-----BEGIN PUBLIC KEY-----\nMIIFIjANBgkqhkiG9w0BAQEFAAOCBQ8AMIIFCgKCBQEAocjlcFweypzqS/XX57VL\nfdYanV42d/sMl+N/TPg4welpOXs8Y7Jxk5PYoGCSqMN5R5m1SQGPYFxv9yFebQ+K\nJb+keiUDuhWpP/oEkYqD0wsAS2/VdPjq2KT67sm77dSgV5Iwwi8FANMSs9sSWQ3V\neP78i7CdI1nwhM3c4Hp5/FN0BTM+pOg09hHHmp6kxxbuhvgeu8Ww7VbItSwk7YLo\nXiGytYqbtAaFlekp2IJ3dUVGn7glbQDrvSwaZcacby6Zl0REG2OwkG2dVWeI1zRw\nx66BFG84iC7M+vTQcrmBwgaF29tYGrvaUft5pWCHOuWS0pZZxUhGPG7QaNyZzdhz\nzVBYtrtwV7ZdcbiJuOks2Oaio18KBbNTOvI91Fo39I5NLcjsXJvxdqIJUP9iC+nW\nZaS033tK+0LyuYX55L79/jL2h79RIZrH4xp5ZzDdziI6VPawQkt4Zmp9ntK9L6Rz\nJAx0ShXWN39gCTcuL3rffLHZExaEIJ1I5eemld+rnuUMvIIgVFwqlGliHsrdoBWE\n/YBQXwig3i6I30b4Ag0vZlnRT2Hhhz2drUC25xoIOj8yxItcTKKtPQbYEccooFZU\n79KxpPSCvrKqcJaLF38/0/chTgRbN9yqNaPNm8ZBP7d1wvcZEJDGG7ygTb3oiile\nRF3rhgpmHk++8i2woA8fA8vDKJt+Mkkl0IbvWyLIWywA469HdkkDsQTffsUHN0lU\nHd/qNkUhGcb4PlWt4tX86ZW7vQejh0xJm6gVPTP7Yjc0Qc3i5U/E7KohlXWhQ7qF\neR0TrWxYWyXAGAp8plHFNb46y4MEaRsVOhEKfDECSMAuNyNhhA2x22lXsldbiDto\nNPHFcXzrLNf+7+KTlmc8D6LypMDcjSz/43HetfiQwUdri1bB1vE+IHf4lN36U9BF\nXjTE4s0yNT1KR6dt4uVB2emCmVVN/Zcdw3BgZvxfL+g96JVAnaWTPR1tEnhnTB6r\nlyzi0vUvR1dGabLoa3D/eoA8c1wH80C//3mpQ8l2iInuBNbNtHS4ENr34i+BrRX0\nAg38TeGsfxqs8d/pqbdLlIFqllSdt4gJhTYdQ+xmSDsMy6kIKfU0L3jNQsrZUe2U\nV3+5JfF6Si/JgULuVAof7vNBJdxbl5QAXaiLLcixlR2ksK5bHxo86UVY4++/2Yrs\nOF811+T2yfpRC2YA8YDxiM1axf7dnaFo7oBp/Mpbl4KKZdMYDRxa1ZGBONRJYhto\nudE3zc7MlN7tQe9bh+BGi3e8pW8E/sxEqWCbC+l0yPSvpXc/N+PLXdu0mu63RAiw\nUtPXadn6yKaK9NrcYuuDSdu7DflDgZ01sIxOEqZArqXIYNCBo+qTouYxZwC9Fy6v\ndm6+fqVE3s7C2IvuDiErXPwT/NqlKtJhHz+E6l0d+j7A/3taQrVd8RAmLa5VNIdm\nFddgMm2cBGOZpgNPTJWe/BMz3sFP/N5Zw/Y5lNa89whejFwkpHQVllPN1F3BIdjP\nJBQUNUicQ/Bik3cIe4PQS7EECfRM0V5F35J8Nt+lxntP1d8HBZWc1nRGITDSfUGu\n7UXDRDB5r3f9LZc5+b2c2/gfGjEWEkx57y9KIOGwHR7Mdplor8cfscLWRS9U7JAu\njqWcW6v8AVzTMd7EdnJstUDCxNncCY2HLD2lg89n5qH8+bjisiEsROyXBrbHZTk1\n0obX+sn/r8dMQXN42em44bsCAwEAAQ==\n-----END PUBLIC KEY-----\n";
	/**
	 * Base URLs end in a slash because the rfc is appended directly, e.g. rfc ABC gives
	 * .../generatev2/ABC; the system properties licencias.host and licencias.backup override them.
	 */
	private static final String HOST_LICENCIAS = "https://primary.licensing.example/licences/generatev2/";
	private static final String HOST_BACKUP = "https://backup.licensing.example/licences/generatev2/";

	
	/**
	 * The helper's own "not downloaded" exception also triggers the fallback, so a bad body from
	 * the primary host still leads to the backup host, whose failure propagates to the caller.
	 */
	public static String descargarLicencia(String rfc) throws Exception {
		try{
			return descargarLicencia(rfc, System.getProperty("licencias.host", HOST_LICENCIAS));
		}
		catch (Exception e) {
			e.printStackTrace();
			System.out.println("Fallo al obtener licencia del servidor principal.");
			return descargarLicencia(rfc, System.getProperty("licencias.backup", HOST_BACKUP));
		}
	}
	
	private static String descargarLicencia(String rfc, String host) throws Exception {
		
	    // A new client per call; fixForSSL must run before execute so the https scheme is
	    // registered on its connection manager.
	    DefaultHttpClient httpclient = new DefaultHttpClient();
	    fixForSSL(httpclient);
	    
	    httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
	    HttpGet request = new HttpGet(host+rfc);
	    HttpResponse response = httpclient.execute(request);
	    HttpEntity resEntity = response.getEntity();
	    
	    if (resEntity != null) {
		    InputStream contentStream = resEntity.getContent();

		    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		    
		    int nRead;
		    byte[] data = new byte[1024];
		    // Copies the whole body into memory in 1024-byte chunks until end of stream.
		    while ((nRead = contentStream.read(data, 0, data.length)) != -1) {
		      buffer.write(data, 0, nRead);
		    }

		    buffer.flush();

		    byte[] byteBuffer = buffer.toByteArray();
		    
		    // Only accept a response that decrypts to a valid license
		    if(byteBuffer.length > 5){
		    	String newString = new String(byteBuffer, 0, byteBuffer.length, "UTF8");
		    	Properties p = decrypt(newString);
		    	if(p != null){
		    		return newString;
		    	}
		    }
		    // Outcomes by body length: 0 bytes returns an empty string, 1 to 5 bytes or a body
		    // that fails decrypt reach the exception below, and more than 5 bytes that decrypt
		    // return the text unchanged.
		    if(byteBuffer.length == 0){
		    	return "";
		    }
	    }
	    throw new Exception("No se logro descargar la licencia");
	}

	/**
	 * True only when the payload decrypts, has an RFC property, and that value equals rfc exactly
	 * (case-sensitive); every failure returns false rather than throwing.
	 */
	public static boolean verifyLicense(String license, String rfc) {

		Properties properties = decrypt(license);
		if(properties == null) return false;
		String rfc_licencia = properties.getProperty("RFC");
		if(rfc_licencia == null) return false;
		
		try {
			// Encodes with the platform default charset and decodes as UTF-8; when the default
			// charset is UTF-8 the value comes back unchanged.
			String utf8_rfc =  new String(
					  rfc_licencia.getBytes(),
					  "UTF8");
		
			return utf8_rfc.equals(rfc);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return false;
		
	}
	
	/**
	 * Same RFC check, then es must equal one ESTACION entry exactly; e.g. ESTACION=A|B|C accepts B
	 * but not b or A|B.
	 */
	public static boolean verifyLicense(String license, String rfc, String es) {

		Properties properties = decrypt(license);
		if(properties == null) return false;
		String rfc_licencia = properties.getProperty("RFC");
		if(rfc_licencia == null) return false;
		
		try {
			rfc_licencia =  new String(
					  rfc_licencia.getBytes(),
					  "UTF8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// If the re-decoding step threw, the original property value is compared as is.
		if(!rfc_licencia.equals(rfc)) return false;
		
		String esPack = properties.getProperty("ESTACION");
		if(esPack == null) return false;
		
		// The pipe is escaped because split takes a regex; an unescaped pipe would split between
		// every character.
		String est_licences[] = esPack.split("\\|");
		
		return Arrays.asList(est_licences).contains(es);
		
	}

	/**
	 * Returns the ESTACION entries for a license bound to rfc, or null when decryption, the RFC
	 * match or the ESTACION lookup fails; an empty ESTACION yields a one-element array holding an
	 * empty string.
	 */
	public static String[] esForLicense(String license, String rfc) {

		Properties properties = decrypt(license);
		if(properties == null) return null;
		String rfc_licencia = properties.getProperty("RFC");
		if(rfc_licencia == null) return null;
		
		try {
			rfc_licencia =  new String(
					  rfc_licencia.getBytes(),
					  "UTF8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		if(!rfc_licencia.equals(rfc)) return null;
		
		String esPack = properties.getProperty("ESTACION");
		if(esPack == null) return null;
		
		String est_licences[] = esPack.split("\\|");
		
		return est_licences;
		
	}


	// Decrypts a Base64 license with the embedded RSA public key and parses it as properties
	private static Properties decrypt(String datos) {
		// Repeating this on each call adds nothing after the first, since adding an already
		// installed provider leaves the list unchanged; it must precede getInstance with provider
		// name BC.
		Security.addProvider(new BouncyCastleProvider());
		try {

			if(datos == null) return null;
			
			Cipher asymmetricCipher = Cipher.getInstance("RSA/NONE/PKCS1Padding", "BC");
			
			InputStream is = new ByteArrayInputStream(KEY_PATH.getBytes());
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			BCRSAPublicKey kp = (BCRSAPublicKey) new PEMReader(br).readObject();
			
			asymmetricCipher.init(Cipher.DECRYPT_MODE, kp); 

			// Any failure here, such as a block of the wrong size or padding that does not check
			// out, is caught below and returned as null, so callers see either parsed properties
			// or null.
			byte[] plainText = asymmetricCipher.doFinal(Base64.decodeBase64(datos));
					
			InputStream is_plain_ini = new ByteArrayInputStream(plainText);
			
			Properties p = new Properties();
			// Plaintext is read as key=value lines using the platform default charset.
			p.load(new InputStreamReader(is_plain_ini));
			
			return p;

		} catch (Exception e) {
			return null;
		}
		
	}
	
	/**
	 * Registers an https scheme on port 443 backed by an SSLContext with default key and trust
	 * managers and the browser-compatible hostname verifier; any exception is printed and the
	 * client keeps its previous scheme setup.
	 */
	public static void fixForSSL(DefaultHttpClient httpclient){
		try{
			SSLContext sslContext = SSLContext.getInstance("SSL");
	        try{
	        	sslContext.init(null, null, new SecureRandom());
	        }
	        catch(KeyManagementException e)
	        {
	        }
		    
		    SSLSocketFactory ssf = new SSLSocketFactory(sslContext, SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		    ClientConnectionManager ccm = httpclient.getConnectionManager();
		    SchemeRegistry sr = ccm.getSchemeRegistry();
		    sr.register(new Scheme("https", 443, ssf));	    
	    }
	    catch(Exception e){
	    	e.printStackTrace();
	    }		
	}
}
