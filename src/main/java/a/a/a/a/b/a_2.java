package a.a.a.a.b;

import com.ixvozo.toolkit.license2.LicenseException;

/**
 * Hidden routine that gives the key which unscrambles a licence. It is not decoded here and has
 * no working body: it always fails, so licence decoding fails.
 */
public class a_2 {
	/**
	 * Every call throws code 3, whatever s is, so no key is ever returned.
	 */
	public static byte[] b(String s) throws LicenseException {
		throw new LicenseException(3);
	}
}
