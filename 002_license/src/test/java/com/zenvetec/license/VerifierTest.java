package com.zenvetec.license;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class VerifierTest {

	private static final String RFC = "ABC010101XYZ";
	// Base64 of "RFC=ABC010101XYZ\nESTACION=1", not encrypted with the maker's key
	private static final String NOT_A_LICENCE = "UkZDPUFCQzAxMDEwMVhZWgpFU1RBQ0lPTj0x";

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
