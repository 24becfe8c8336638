package com.ixvozo.toolkit.license2;

public class LicenseDecoder {
	/**
	 * Feeds every character into the reader, then reads them all as one value; a long input can
	 * exceed what an int holds.
	 */
	public static int decodeSerial(LicenseVersion version, String scrambled) throws LicenseException {

		BitReader r = new BitReader(version);

		for (int i = 0; i < scrambled.length(); i++) {
			r.addChar(scrambled.charAt(i));
		}

		// each character carries 5 bits
		return r.readBits(0, scrambled.length() * 5);
	}
}
