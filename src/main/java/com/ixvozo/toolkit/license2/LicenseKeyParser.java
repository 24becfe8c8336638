package com.ixvozo.toolkit.license2;

import android.text.TextUtils;

public class LicenseKeyParser {

	/**
	 * Maps look-alike characters per version; other versions return the key unchanged, spaces and
	 * case included.
	 */
	public static String normalizeKey(LicenseVersion version, String key){		
		switch (version) {
			case LIC_AVG_8: 
			case LIC_AVG_9:
				// Zeros go first, so a 0 never survives to be read as a digit.
				key = fixZeros(key.toUpperCase().replace(" ", ""));
				key = fixFives(key);
				key = fixOnes(key);
			break;
			case LIC_AVG_10: 
				key = fixZeros(key.toUpperCase().replace(" ", ""));
				key = fixOnesToI(key);
				key = fixFives(key);
				key = fixEights(key);
			break;
		}
		return key;
	}
	
	public static char normalizeChar(LicenseVersion version, char ch){
		// Reuses the full key mapping on a one-character string.
		String chstring = normalizeKey (version, Character.toString(ch));
		if (!TextUtils.isEmpty(chstring)){
			return chstring.charAt(0);
		}else{
			return ch;
		}
	}
	
	static String fixZeros(String key){
		return key.replace("0", "O");
	}
	
	static String fixFives(String key){
		return key.replace("5", "S");
	}
	
	static String fixOnes(String key){
		return key.replace("1", "L").replace("I","L");
	}
	
	static String fixOnesToI(String key){
		return key.replace("1", "I");
	}

	static String fixEights(String key){
		return key.replace("8", "B");
	}	
	
	
	/**
	 * Pops the first character of args[0] and stores the rest back; empty or null input throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static char takeFirstChar(String[] args) {
		String arg0 = args[0];
		if (!(TextUtils.isEmpty(arg0))) {
			char r = arg0.charAt(0);			
			args[0] = (arg0.length() == 1 ? "" : arg0.substring(1));
			return r;	
		} else {
			throw new ArrayIndexOutOfBoundsException();
		}		
	}

	/**
	 * The serial parameter is only a local; results come back in args[0] (key) and args[1]
	 * (serial).
	 */
	public static void splitSuffix(LicenseVersion version, String key, String serial, String[] args) {
		int length = key.length();
		if (length < 6) {
			throw new ArrayIndexOutOfBoundsException();
		}
		
		switch (version) {
		case LIC_AVG_8: 
		case LIC_AVG_9:				
			serial = key.substring(length - 4, length);
			length -= 4;
			key = StringRemover.removeRange(key, length, 4);
			break;
		case LIC_AVG_10: 
			// Takes the last five characters and drops the fourth, e.g. "ABC-D" gives "ABCD".
			serial = StringRemover.removeRange(key.substring(length - 5, length), 3, 1);					
			length -= 5;
			key = StringRemover.removeRange(key, length, 5);
			break;				
		}					
		
		args[0] = key;
		args[1] = serial;
	}
	
	/**
	 * Serial is always the last four characters; version 8/9 also needs a dash right before them.
	 */
	public static void splitDashSuffix(LicenseVersion version, String key, String serial, String[] args) {
		int length = key.length();
		if (length < 5) {
			throw new ArrayIndexOutOfBoundsException();
		}
		
		serial = key.substring(length - 4, length);
		switch (version) {
		case LIC_AVG_8: 
		case LIC_AVG_9:
			int i = key.indexOf("-");
			if (i != -1) {
				// A 30-character tail from the first dash with a dash six from the end is
				// rejected.
				if ((length - i) == 30) {
					if (key.charAt(length-6) == '-') {
						throw new ArrayIndexOutOfBoundsException();
					}
				}				
			} else {
				throw new ArrayIndexOutOfBoundsException();
			}								
			
			if (key.charAt(length-5) == '-') {					
				length -= 5;
				key = StringRemover.removeRange(key, length, 5);
			} else {
				throw new ArrayIndexOutOfBoundsException();
			}
			break;
		case LIC_AVG_10:
			// A 31-character version 10 key with a dash second from the end is rejected.
			if (length == 31) {
				if (key.charAt(length-2) == '-') {
					throw new ArrayIndexOutOfBoundsException();
				}
			}
			length -= 4;
			key = StringRemover.removeRange(key, length, 4);
			break;
		}
		
		args[0] = key;
		args[1] = serial;		
	}
	
	/**
	 * Two-digit prefixes are checked before single digits; only those prefixes are stripped, and
	 * only when overwriteActual is set.
	 */
	static LicenseVersion detectType(String[] args, boolean overwriteActual) {
		LicenseVersion version = LicenseVersion.LIC_AVG_UNKNOWN;
		int length = args[0].length();

		if (length >= 2 && version == LicenseVersion.LIC_AVG_UNKNOWN) {
			if (args[0].startsWith("70")) {
				version = LicenseVersion.LIC_AVG_70;
				if (overwriteActual) {
					args[0] = StringRemover.removeRange(args[0], 0, 2);
				}
			} else if (args[0].startsWith("75")) {
				version = LicenseVersion.LIC_AVG_75;
				if (overwriteActual) {
					args[0] = StringRemover.removeRange(args[0], 0, 2);
				}
			}
		}

		if (length >= 1 && version == LicenseVersion.LIC_AVG_UNKNOWN) {
			if (args[0].charAt(0) == '8') {
				version = LicenseVersion.LIC_AVG_8;
				if (overwriteActual) {
					args[0] = StringRemover.removeRange(args[0], 0, 1);
				}
			} else if (args[0].charAt(0) == '9') {
				version = LicenseVersion.LIC_AVG_9;
				if (overwriteActual) {
					args[0] = StringRemover.removeRange(args[0], 0, 1);
				}
			} else if (length == 35 || length == 31 || length == 26) {
				version = LicenseVersion.LIC_AVG_10;
			}
		}

		return version;
	}

	/**
	 * Any failure, bad length or null included, becomes LicenseException 0x3.
	 */
	public static String cutPrefix(String[] args, int length) throws LicenseException {
		String prefix = "";

		try {
			prefix = args[0].substring(0, length);
			args[0] = StringRemover.removeRange(args[0], 0, length);
		} catch (Exception e) {
			throw new LicenseException(0x3L);
		}
		return prefix;
	}
	
	public static String cutBeforeDash(String[] args) throws LicenseException{
		// With no dash, offset is -1, so cutPrefix throws LicenseException.
		int offset = args[0].indexOf('-');
		return cutPrefix(args, offset);
	}
}
