// The library's example, used as a host program uses it: downloads the licence for an RFC,
// then checks it for the RFC and a station and lists the stations that it covers.
// Run: java -cp <a module's classes and dependencies> example/Example.java RFC ESTACION
import com.zenvetec.license.Verifier;
import java.util.Arrays;

public class Example {

    public static void main(final String[] args) throws Exception {
        // Both arguments are required; with fewer, this throws ArrayIndexOutOfBoundsException.
        final String rfc = args[0];
        final String estacion = args[1];
        // This throws when the body cannot be read as a licence; a server with no licence gives
        // "".
        final String licencia = Verifier.descargarLicencia(rfc);
        System.out.println("licence: " + licencia);
        System.out.println("valid for RFC " + rfc + ": " + Verifier.verifyLicense(licencia, rfc));
        System.out.println("valid for station " + estacion + ": " + Verifier.verifyLicense(licencia, rfc, estacion));
        // esForLicense gives null for a licence it refuses, and Arrays.toString prints that as
        // "null".
        System.out.println("stations: " + Arrays.toString(Verifier.esForLicense(licencia, rfc)));
    }
}
