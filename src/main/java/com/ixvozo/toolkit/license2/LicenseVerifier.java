/*
 * Checks a license key string and fills a LicenseRecord from it. verifyLicense trims and
 * upper-cases the key, detects its version, and splits it by length and dash position into up to
 * three forms: a full key with order and salt suffixes, an outer key with one suffix, and a plain
 * key. It tries these forms in that order, and a LicenseException from one form sends control to
 * the next. Each form is checked by checkValidity and decoded by parseLicenseKey, which hands 105
 * bits to unscrambleBits and decodeFields, and the suffixed forms are also compared with MD5-based
 * checksums. The key tables are static and shared by all instances, while validator belongs to
 * each instance.
 */
package com.ixvozo.toolkit.license2;

import android.text.TextUtils;

import com.ixvozo.toolkit.logging.ErrorLogger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class LicenseVerifier {
    /**
     * Each entry gives the mask, shift and seed for one checksum that is compared with the decoded
     * order value. The results go to licenseRecord.primary.
     */
    static final VerifierKey[] primaryKeys;
    static final int primaryKeyCount;
    /**
     * Same shape as primaryKeys, but checked against the decoded salt value, with results going to
     * licenseRecord.secondary.
     */
    static final VerifierKey[] secondaryKeys;
    static final int secondaryKeyCount;

    static {
        primaryKeys = new VerifierKey []{
                new VerifierKey(1015808, 0xF, 7562331041294894367L)
        };

        primaryKeyCount = primaryKeys.length;

        secondaryKeys = new VerifierKey []{
                new VerifierKey(1015808, 0xf, -4627673907431431335L)
        };

        secondaryKeyCount = secondaryKeys.length;
    }


    /**
     * When this is null, checkValidity accepts every key. Otherwise the validator's verdict for
     * the key's first character decides.
     */
    KeyValidator validator;

    /**
     * licenseKey must be non-null, and licenseRecord.info must exist. The method throws code 2 for
     * an unrecognized version, code 3 for a key that is too short or has an unknown layout, and
     * 0x3e7 when the runtime check rejects a key. Checksum mismatches never throw; they only leave
     * primary or secondary below LACV_VALID.
     */
    public void verifyLicense(LicenseRecord licenseRecord, String licenseKey, ValidationState validationState) throws LicenseException {

        licenseKey = normalizeKey(licenseKey).toUpperCase();

        String shortKey;
        String fullKey;
        String outerKey;
        String plainKey;
        String outerOrder;
        String saltKey;
        String order;
        LicenseVersion avgVersion = LicenseVersion.LIC_AVG_UNKNOWN;
        {
            // detectType returns the version through its return value and may replace
            // keyHolder[0], and shortKey takes whatever is left there.
            String[] keyHolder = new String[1];
            keyHolder[0] = licenseKey;
            avgVersion = LicenseKeyParser.detectType(keyHolder, false);
            shortKey = keyHolder[0];
        }
        if (avgVersion == LicenseVersion.LIC_AVG_UNKNOWN) {
            throw new LicenseException(2);
        }

        // Keys of version 70 or 75 return here, leaving the record untouched.
        if (avgVersion == LicenseVersion.LIC_AVG_70 || avgVersion == LicenseVersion.LIC_AVG_75) {
            return;
        }

        // 26 is the plain-key length for version 10, which is the shortest form any branch below
        // accepts.
        if (shortKey.length() < 26) throw new LicenseException(3);

        String filteredKey = LicenseKeyParser.normalizeKey(avgVersion, shortKey);
        // customerName is set before any check runs, so it keeps this value even when a later step
        // throws.
        licenseRecord.info.customerName = filteredKey;
        licenseRecord.primary = LicenseCheckVerdict.LACV_NOT_GIVEN;
        licenseRecord.secondary = LicenseCheckVerdict.LACV_NOT_GIVEN;

        // These empty defaults make a missing suffix fail the length-4 tests below, which sends
        // control on to the next form.
        order = fullKey = outerOrder = saltKey = "";

        if (avgVersion == LicenseVersion.LIC_AVG_8 || avgVersion == LicenseVersion.LIC_AVG_9) {
            int len = shortKey.length();

            // For versions 8 and 9, the dash position counted from the end picks the form. A dash
            // 5 from the end with at least 36 characters means order and salt suffixes. A dash 6
            // from the end with at least 31 means one outer suffix. A dash 2 from the end with at
            // least 27 means a plain key. Anything else throws code 3.
            if (shortKey.charAt(len - 5) == '-' && len >= 36) {
                {
                    String[] keyHolder = new String[1];
                    keyHolder[0] = saltKey;
                    // splitDashSuffix fills only saltKey and leaves shortKey whole, and
                    // splitSuffix then takes fullKey and order from that same whole key.
                    LicenseKeyParser.splitDashSuffix(avgVersion, shortKey, "", keyHolder);
                    saltKey = keyHolder[0];
                }

                {
                    String[] keyHolder = new String[2];
                    keyHolder[0] = shortKey;
                    keyHolder[1] = order;
                    LicenseKeyParser.splitSuffix(avgVersion, shortKey, "", keyHolder);
                    fullKey = keyHolder[0];
                    order = keyHolder[1];
                }
                // The salt also serves as outerOrder, so the outer fallback checks the whole short
                // key against the salt.
                outerOrder = saltKey;
                plainKey = "";

            } else if (shortKey.charAt(len - 6) == '-' && len >= 31) {
                {
                    String[] keyHolder = new String[2];
                    keyHolder[0] = shortKey;
                    keyHolder[1] = outerOrder;
                    LicenseKeyParser.splitSuffix(avgVersion, shortKey, "", keyHolder);
                    shortKey = keyHolder[0];
                    outerOrder = keyHolder[1];
                }
                plainKey = "";
            } else if (shortKey.charAt(len - 2) == '-' && len >= 27) {
                // A plain key is kept whole and shortKey is emptied, so outerKey ends up empty.
                plainKey = shortKey;
                shortKey = "";
            } else {
                throw new LicenseException(3);
            }
            // All three forms set outerKey to whatever is left in shortKey: the whole key in the
            // first form, the shortened key in the second, and nothing in the third.
            outerKey = shortKey;
        } else if (avgVersion == LicenseVersion.LIC_AVG_10) {
            // Version 10 picks the form by exact length: 35 carries salt and order, 31 a single
            // outer suffix, and 26 a plain key. Any other length throws code 3.
            switch (shortKey.length()) {
                case 35: {
                    String[] keyHolder = new String[2];
                    keyHolder[0] = shortKey;
                    keyHolder[1] = saltKey;

                    // Unlike the version 8/9 path, this split also shortens the key into outerKey,
                    // and order is then split from that shortened key.
                    LicenseKeyParser.splitDashSuffix(avgVersion, shortKey, "", keyHolder);
                    outerKey = keyHolder[0];
                    saltKey = keyHolder[1];
                    keyHolder = new String[2];
                    keyHolder[0] = outerKey;
                    keyHolder[1] = order;

                    LicenseKeyParser.splitSuffix(avgVersion, outerKey, "", keyHolder);
                    fullKey = keyHolder[0];
                    order = keyHolder[1];
                    outerOrder = saltKey;
                    plainKey = "";
                    break;
                }
                case 31: {
                    String[] keyHolder = new String[2];
                    keyHolder[0] = shortKey;
                    keyHolder[1] = outerOrder;
                    LicenseKeyParser.splitSuffix(avgVersion, shortKey, "", keyHolder);
                    outerKey = keyHolder[0];
                    outerOrder = keyHolder[1];
                    plainKey = "";
                    break;
                }
                case 26:
                    outerKey = "";
                    plainKey = shortKey;
                    break;
                default:
                    throw new LicenseException(3);
            }
        } else {
            outerKey = "";
            plainKey = "";
        }

        // The value passed in is only handed along, because checkValidity returns a fresh verdict
        // without reading its argument.
        RuntimeVerdict verdict = RuntimeVerdict.LIC_RT_VALID;
        if (validationState.result != RuntimeVerdict.LIC_RT_COULD_NOT_VERIFY) {
            verdict = validationState.result;
        }

        try {
            // The full form needs order and salt suffixes of exactly four characters. Otherwise,
            // code 1 sends control to the outer form in the catch below.
            if ((avgVersion == LicenseVersion.LIC_AVG_8 || avgVersion == LicenseVersion.LIC_AVG_9 || avgVersion == LicenseVersion.LIC_AVG_10)
                && ((order.length() != 4) || (saltKey.length() != 4)))
            {
                throw new LicenseException(1);
            }

            verdict = checkValidity(fullKey, verdict);
            parseLicenseKey(licenseRecord.info, fullKey);

            LicenseKeyParser.normalizeKey(avgVersion, fullKey);
            LicenseKeyParser.normalizeKey(avgVersion, order);
            LicenseKeyParser.normalizeKey(avgVersion, saltKey);

            String passStr = StringIdentity.passThrough(fullKey);
            // Both suffixes are decoded to integers. The order value also becomes info.period, and
            // each value is the expected checksum for its own key table.
            int orderVal = LicenseDecoder.decodeSerial(avgVersion, order);
            int keyVal = LicenseDecoder.decodeSerial(avgVersion, saltKey);
            licenseRecord.info.period = orderVal;
            try {
                // The status moves from LACV_INVALID to LACV_GENERATED once the first key matches,
                // and to LACV_VALID after every key matches. A mismatch throws, and the empty
                // catch keeps the last status reached.
                licenseRecord.primary = LicenseCheckVerdict.LACV_INVALID;
                for (int i = 0; i < primaryKeyCount; i++) {
                    verifyChecksum(passStr, orderVal, primaryKeys[i].mask, primaryKeys[i].shift, primaryKeys[i].seed);
                    if (i == 0) {
                        licenseRecord.primary = LicenseCheckVerdict.LACV_GENERATED;
                    }
                }

                licenseRecord.primary = LicenseCheckVerdict.LACV_VALID;
            } catch (Exception e) {
            }
            try {
                licenseRecord.secondary = LicenseCheckVerdict.LACV_INVALID;
                for (int i = 0; i < secondaryKeyCount; i++) {
                    verifyChecksum(passStr, keyVal, secondaryKeys[i].mask, secondaryKeys[i].shift, secondaryKeys[i].seed);
                    if (i == 0) {
                        licenseRecord.secondary = LicenseCheckVerdict.LACV_GENERATED;
                    }
                }

                licenseRecord.secondary = LicenseCheckVerdict.LACV_VALID;
            } catch (Exception e) {
            }

            licenseRecord.text = fullKey;
        } catch (LicenseException e) {
            // A runtime rejection is rethrown as 0x3e7 without trying other forms. Any other
            // LicenseException, including 999 from decodeFields, falls back to the outer form.
            if (e.code == 3758162951L) {
                throw new LicenseException(0x3e7);
            }

            try {
                // The outer form needs a four-character suffix, and without one, code 1 skips
                // straight to the plain key.
                if ((outerOrder.length() == 4)) {
                    verdict = checkValidity(outerKey, verdict);

                    parseLicenseKey(licenseRecord.info, outerKey);

                    String normalizedOuterKey = LicenseKeyParser.normalizeKey(avgVersion, outerKey);
                    String normalizedOrder = LicenseKeyParser.normalizeKey(avgVersion, outerOrder);
                    int outerVal = LicenseDecoder.decodeSerial(avgVersion, normalizedOrder);

                    licenseRecord.info.period = outerVal;
                    String passStr = StringIdentity.passThrough(normalizedOuterKey);

                    // Only the primary table is checked here. Secondary stays LACV_NOT_GIVEN,
                    // because the full-key attempt reaches this catch only when it failed before
                    // either checksum loop.
                    try {
                        licenseRecord.primary = LicenseCheckVerdict.LACV_INVALID;
                        for (int i = 0; i < primaryKeyCount; i++) {
                            verifyChecksum(passStr, outerVal, primaryKeys[i].mask, primaryKeys[i].shift, primaryKeys[i].seed);
                            if (i == 0) {
                                licenseRecord.primary = LicenseCheckVerdict.LACV_GENERATED;
                            }
                        }

                        licenseRecord.primary = LicenseCheckVerdict.LACV_VALID;
                    } catch (Exception e2) {
                    }

                    licenseRecord.text = outerKey;
                } else {
                    throw new LicenseException(1);
                }
            } catch (LicenseException e2) {
                // Same rethrow rule as above. Any other failure leaves only the plain key, whose
                // exceptions reach the caller.
                if (e2.code == 3758162951L) {
                    throw new LicenseException(0x3e7);
                }

                // The plain form has no checksum suffix, so on this path primary and secondary
                // both stay LACV_NOT_GIVEN.
                checkValidity(plainKey, verdict);

                parseLicenseKey(licenseRecord.info, plainKey);

                licenseRecord.text = plainKey;
            }
        }
    }

    /**
     * Only surrounding whitespace is removed, and a null key throws NullPointerException.
     */
    String normalizeKey(String key) {
        return key.trim();
    }

    /**
     * With a validator set, LIC_RT_COULD_NOT_VERIFY throws code 4, and any other non-valid verdict
     * throws 3758162951, which verifyLicense turns into 0x3e7. An empty input throws
     * StringIndexOutOfBoundsException. Without a validator, the result is always LIC_RT_VALID.
     */
    RuntimeVerdict checkValidity(String input, RuntimeVerdict verdict) throws LicenseException {
        if (validator != null) {
            verdict = validator.verdictFor(input.charAt(0));
            if (verdict == RuntimeVerdict.LIC_RT_COULD_NOT_VERIFY) throw new LicenseException(4);
            if (verdict != RuntimeVerdict.LIC_RT_VALID) throw new LicenseException(3758162951L);
        } else {
            verdict = RuntimeVerdict.LIC_RT_VALID;
        }

        return verdict;
    }

    /**
     * The digest covers the salt bytes followed by the input's bytes in the platform default
     * charset. If MD5 is unavailable, the method logs the failure and returns null.
     */
    byte[] digestWithSalt(String input, byte[] salt) {

        byte[] hash = null;
        try {
            MessageDigest crypto = MessageDigest.getInstance("MD5");
            crypto.reset();
            crypto.update(salt);
            crypto.update(input.getBytes());
            hash = crypto.digest();
        } catch (NoSuchAlgorithmException e) {
            ErrorLogger.log("noalg");
        }
        return hash;
    }

    /**
     * The seed becomes the salt, lowest byte first. The first digest byte is sign-extended,
     * shifted left by shift, then masked and compared with chec under the same mask, and a
     * mismatch throws code 3. Example: with shift 0 and mask 0xF, a first byte of 0x9A gives 0xA,
     * so chec must end in hex A.
     */
    void verifyChecksum(String input, int chec, int mask, int shift, long seed) throws LicenseException  {
        byte[] hash = digestWithSalt(input, longToBytes(seed));

        if ((hash[0] << shift & mask) != (chec & mask)) throw new LicenseException(3);
        return;
    }

    /**
     * Decodes one key form into licenseInfo by detecting the version and cutting off the leading
     * code. It then checks the dash groups, loads 105 bits for decodeFields, calls reset, and
     * stores the normalized whole key as customerEmail. It throws code 3 for an unknown version or
     * a wrong layout.
     */
    void parseLicenseKey(LicenseInfo licenseInfo, String key) throws LicenseException {
        LicenseFlags licenseFlags = new LicenseFlags();
        String strippedKey;

        { // detect and verify
            licenseInfo.avgVersion = LicenseKeyParser.detectType(new String[] {key}, false);
            String[] keyHolder = new String[1];
            keyHolder[0] = key;

            // This call, with true, is the one whose version and returned key the rest of the
            // method uses.
            licenseInfo.avgVersion = LicenseKeyParser.detectType(keyHolder, true);

            strippedKey = keyHolder[0];

            if (licenseInfo.avgVersion == LicenseVersion.LIC_AVG_UNKNOWN) throw new LicenseException(3);
        }

        { // set feature version
            // licenseInfo.checksum still holds its value from before this parse, because
            // decodeFields sets the new checksum only later.
            licenseFlags.source = FeatureVersionResolver.resolveFeatureVersion(licenseInfo.avgVersion, licenseInfo.checksum);
        }

        switch (licenseInfo.avgVersion) {
            case LIC_AVG_8:
            case LIC_AVG_9:
            {
                String[] keyHolderArray = new String[1];
                keyHolderArray[0] = strippedKey;
                // Versions 8 and 9 take the code from before the first dash, while version 10 uses
                // cutPrefix with 1.
                licenseInfo.code = LicenseKeyParser.cutBeforeDash(keyHolderArray);
                strippedKey = keyHolderArray[0];
            }
            break;
            case LIC_AVG_10: {
                String[] keyHolderArray = new String[1];
                keyHolderArray[0] = strippedKey;
                licenseInfo.code = LicenseKeyParser.cutPrefix(keyHolderArray, 1);
                strippedKey = keyHolderArray[0];
            } break;
            default:
                break;
        }

        strippedKey = LicenseKeyParser.normalizeKey(licenseInfo.avgVersion, strippedKey);
        String ckey = LicenseKeyParser.normalizeKey(licenseInfo.avgVersion, key);

        BitReader reader;
        switch (licenseInfo.avgVersion) {
            case LIC_AVG_8:
            case LIC_AVG_9:
            case LIC_AVG_10:
            {
                reader = new BitReader(licenseInfo.avgVersion);
                int offset;

                // With offset 0, a dash must precede digits 0, 5, 10, 15 and 20, so 5 dashes plus
                // 21 digits make 26 characters. With offset 1, dashes precede digits 4, 9, 14 and
                // 19, giving 4 + 21 = 25.
                if (licenseInfo.avgVersion == LicenseVersion.LIC_AVG_8 || licenseInfo.avgVersion == LicenseVersion.LIC_AVG_9) {
                    if (strippedKey.length() != 26) throw new LicenseException(3);
                    offset = 0;
                } else {
                    if (strippedKey.length() != 25) throw new LicenseException(3);
                    offset = 1;
                }

                int i = 0;
                // every fifth position holds a group separator
                while (!TextUtils.isEmpty(strippedKey)) {
                    if ((i + offset) % 5 == 0) {
                        String[] keyHolderArrayTemp = new String[1];
                        keyHolderArrayTemp[0] = strippedKey;
                        if (LicenseKeyParser.takeFirstChar(keyHolderArrayTemp) != '-') throw new LicenseException(3);
                        strippedKey = keyHolderArrayTemp[0];
                    }
                    String[] keyHolderArray = new String[1];
                    keyHolderArray[0] = strippedKey;
                    char digit = LicenseKeyParser.takeFirstChar(keyHolderArray);
                    strippedKey = keyHolderArray[0];
                    reader.add(LicenseKeyParser.normalizeChar(licenseInfo.avgVersion, digit));
                    i++;
                }


                // The 21 digits must yield exactly 105 bits, which is the five bits per group that
                // unscrambleBits reads. Any other count throws code 3.
                if (reader.size() != 105 ) throw new LicenseException(3);
                decodeFields(licenseInfo, licenseFlags, reader);
            }
            case LIC_AVG_70:
            case LIC_AVG_75:
            default:
                break;
        }


        licenseInfo.reset();

        licenseInfo.customerEmail = ckey;

    }

    /**
     * Fields are decoded into tempInfo between two swapFields calls with licenseInfo, so a throw
     * skips the closing swap.
     */
    void decodeFields(LicenseInfo licenseInfo, LicenseFlags licenseFlags, BitReader source) throws LicenseException {
        LicenseInfo tempInfo;
        BitReader reader;

        { // open
            reader = new BitReader(licenseInfo.avgVersion);
            tempInfo = new LicenseInfo();
            tempInfo.swapFields(licenseInfo);
            reader.copyFrom(source);
            unscrambleBits(reader);
        }

        { // checksum
            // The layout after unscrambling, as offset:width, is: checksum 0:2, product 2:3,
            // period 5:10, expiry kind 15:1, expiry value from 16, revision 28:6, sequence 34:9,
            // max 43:10, features 53, 60 and 67 at 7 bits each, serial 74:28, and retention 102:2.
            // The checksum accepts only 0 or 1 and otherwise throws 999.
            int checkSum = reader.read(0, 2);
            if (!(checkSum == 0 || checkSum == 1)) throw new LicenseException(999);
            tempInfo.checksum = (byte) checkSum;
        }
        { // product
            int product = reader.read(2, 3);
            // The 3-bit index must fall inside LicensePreset.presets, or the method throws 999.
            if (product >= LicensePreset.presetCount) throw new LicenseException(999);
            tempInfo.licenseType = LicensePreset.presets[product].licenseType;
            tempInfo.editionType = LicensePreset.presets[product].editionType;
            tempInfo.locked = LicensePreset.presets[product].perpetual;

            licenseFlags.valid = true;
        }
        { // computation period
            // The period maps piecewise, in steps of 1 up to 100, 5 up to 1000, 50 up to 10000,
            // 500 up to 100000, and 5000 up to 250000. Example: 300 gives 1000 + 50 * 20 = 2000.
            // Values above 670 throw 999.
            int period = reader.read(5, 10);
            if (period > 670) throw new LicenseException(999);

            if (period <= 100) tempInfo.multiplier = period;
            else if (period > 100 && period <= 280) tempInfo.multiplier = 100 + 5 * (period - 100);
            else if (period > 280 && period <= 460) tempInfo.multiplier = 1000 + 50 * (period - 280);
            else if (period > 460 && period <= 640) tempInfo.multiplier = 10000 + 500 * (period - 460);
            else if (period > 640 && period <= 670) tempInfo.multiplier = 100000 + 5000 * (period - 640);

            licenseFlags.verified = true;
        }
        {// expiry
            // Free licenses never expire. Other licenses read bit 15: 0 means a validity period
            // index in bits 16 to 22, and 1 means a fixed date from a 12-bit count in bits 16 to
            // 27.
            if (tempInfo.licenseType == LicenseType.LIC_LT_FREE) {
                tempInfo.expiry = ExpiryType.LIC_EX_UNDEFINED;
                tempInfo.index = 0;
                tempInfo.expiryTime = Long.MAX_VALUE;
            } else {
                if (reader.read(15, 1) == 0) {
                    tempInfo.expiry = ExpiryType.LIC_EX_VALIDITY_PERIOD;
                    if (tempInfo.checksum == 0x00) {

                        tempInfo.index = reader.read(16, 7);

                        tempInfo.expiryTime = Long.MAX_VALUE;
                    } else if (tempInfo.checksum == 0x01) {
                        tempInfo.index = reader.read(16, 7);

                        if (reader.read(23, 1) == 1) {
                            // With checksum 1 and bit 23 set, the index is rescaled. Example: 3
                            // becomes 3 * 15 + 135 = 180. With checksum 0, bit 23 is ignored.
                            tempInfo.index = tempInfo.index * 15 + 135;
                        }

                        tempInfo.expiryTime = Long.MAX_VALUE;
                    }

                } else {
                    tempInfo.expiry = ExpiryType.LIC_EX_FIXED_DATE;
                    long len = reader.read(16, 12);
                    // The 12-bit count is in units of ten days, at 86400 * 1000000 per day, added
                    // to a base that depends on the version. Example: a count of 3 adds
                    // 2,592,000,000,000. The long arithmetic keeps even 4095 far inside range.
                    long sum = 10 * len * 86400 * 1000000L;
                    if (tempInfo.avgVersion == LicenseVersion.LIC_AVG_10) {
                        tempInfo.expiryTime = 129067776000000000L + sum;
                    } else {
                        tempInfo.expiryTime = 128436192000000000L + sum;
                    }
                    tempInfo.index = 0;
                }
            }

            licenseFlags.expired = true;
        }
        {// revision
            int revision = reader.read(28, 6);
            tempInfo.revision = revision;
        }
        {// in-use
            ProductPreset prep = ProductPreset.LIC_PREP_CUSTOM;
            // Each listed 9-bit sequence maps to a product preset, and any other value becomes
            // LIC_PREP_CUSTOM. The raw number is kept in sequence either way.
            int sequence = reader.read(34, 9);
            switch (sequence) {
                case 251:
                    prep = ProductPreset.LIC_PREP_MOBILATION_BASIC_ANDROID;
                    break;
                case 256:
                    prep = ProductPreset.LIC_PREP_MOBILATION_ADVANCED_ANDROID;
                    break;
                case 261:
                    prep = ProductPreset.LIC_PREP_MOBILATION_FULL_ANDROID;
                    break;
                case 276:
                    prep = ProductPreset.LIC_PREP_MOBILATION_LINK_SCANNER_ANDROID;
                    break;
                case 301:
                    prep = ProductPreset.LIC_PREP_MOBILATION_BASIC_ANDROID_TABLET;
                    break;
                case 302:
                    prep = ProductPreset.LIC_PREP_MOBILATION_ADVANCED_ANDROID_TABLET;
                    break;
                case 303:
                    prep = ProductPreset.LIC_PREP_MOBILATION_FULL_ANDROID_TABLET;
                    break;
                case 305:
                    prep = ProductPreset.LIC_PREP_MOBILATION_VAULT_ANDROID;
                    break;
                case 311:
                    prep = ProductPreset.LIC_PREP_MOBILATION_CONNECT_ANDROID;
                    break;
                case 323:
                    prep = ProductPreset.LIC_PREP_MOBILATION_UNINSTALLER_ANDROID;
                    break;
                case 325:
                    prep = ProductPreset.LIC_PREP_MOBILATION_TOOLKIT_DEMO_APP;
                    break;
                case 327:
                    prep = ProductPreset.LIC_PREP_MOBILATION_PREMIUM_BASIC_ANDROID;
                    break;
                case 328:
                    prep = ProductPreset.LIC_PREP_MOBILATION_PREMIUM_ADVANCED_ANDROID;
                    break;
                case 329:
                    prep = ProductPreset.LIC_PREP_MOBILATION_PREMIUM_FULL_ANDROID;
                    break;
                case 330:
                    prep = ProductPreset.LIC_PREP_MOBILATION_PREMIUM_BASIC_ANDROID_TABLET;
                    break;
                case 331:
                    prep = ProductPreset.LIC_PREP_MOBILATION_PREMIUM_ADVANCED_ANDROID_TABLET;
                    break;
                case 332:
                    prep = ProductPreset.LIC_PREP_MOBILATION_PREMIUM_FULL_ANDROID_TABLET;
                    break;
                case 308:
                    prep = ProductPreset.LIC_PREP_MOBILATION_CLEANER_ANDROID;
                    break;
                case 309:
                    prep = ProductPreset.LIC_PREP_MOBILATION_IMAGE_SHRINKER_ANDROID;
                    break;
                case 312:
                    prep = ProductPreset.LIC_PREP_MOBILATION_TUNEUP_MINIAPP_ANDROID;
                    break;
                case 313:
                    prep = ProductPreset.LIC_PREP_MOBILATION_CALLMSG_BLOCKER_ANDROID;
                    break;
                case 314:
                    prep = ProductPreset.LIC_PREP_MOBILATION_ANTITHEFT_MINIAPP_ANDROID;
                    break;
                case 315:
                    prep = ProductPreset.LIC_PREP_MOBILATION_ANTIVIRUS_LIGHT_MINIAPP_ANDROID;
                    break;
                case 316:
                    prep = ProductPreset.LIC_PREP_MOBILATION_ALARMCLOCK_ANDROID;
                    break;
                case 333:
                    prep = ProductPreset.LIC_PREP_FAMILY_CENTER;
                    break;
                default:
                    prep = ProductPreset.LIC_PREP_CUSTOM;
                    break;
            }
            licenseFlags.inUse = true;
            tempInfo.setPreparation(prep);
            tempInfo.sequence = sequence;
        }
        {// max
            int maxCount = reader.read(43, 10);
            tempInfo.maxCount = maxCount;
        }
        {// features
            licenseFlags.checked = true;
            int featureNum;
            {
                // Each 7-bit slot stores a feature id plus one, so 0 means an empty slot. Example:
                // 5 adds feature 4. clear runs first, so only this key's slots, up to three of
                // them, remain.
                featureNum = reader.read(53, 7);
                tempInfo.features.clear();
                if (featureNum != 0) {
                    tempInfo.features.add(featureNum - 1);
                }
            }
            {
                featureNum = reader.read(60, 7);
                if (featureNum != 0) {
                    tempInfo.features.add(featureNum - 1);
                }
            }
            {
                featureNum = reader.read(67, 7);
                if (featureNum != 0) {
                    tempInfo.features.add(featureNum - 1);
                }
            }
        }
        {// serial
            int sequence = reader.read(74, 28);
            tempInfo.offset = sequence;
        }
        {// retention
            int retentionDays = reader.read(102, 2);
            // The two bits give 0 to 3, which matches the four RetentionPeriod constants by their
            // position, so reordering the constants would change the result.
            tempInfo.durationType = RetentionPeriod.values()[retentionDays];
        }

        { // close
            tempInfo.swapFields(licenseInfo);
        }
    }

    /**
     * Groups 14 and 15 supply the password, which must hold at least 16 bytes because passPos
     * reaches 15. Every other 5-bit group from 1 to 20 is XORed with the low 5 bits of the next
     * password byte, so 18 groups change and the last two reuse bytes 0 and 1. Group 0 is left as
     * it is. The reader is changed in place and returned.
     */
    BitReader unscrambleBits(BitReader reader) throws LicenseException {
        // extract password
        byte[] password = a.a.a.a.b.a_2.b(String.format("%c%c",reader.charAt(14), reader.charAt(15)));

        int passPos = 0;
        int bitPos = 0;

        for (int i = 0; i < 21; i++) {
            if (i != 0 && i != 14 && i != 15) {
                bitPos = i;
                int deobChar = reader.read(bitPos * 5, 5) ^ (password[passPos] & 0x1f);
                reader.write(deobChar, bitPos * 5, 5);
                if (passPos == 15) passPos = 0; else passPos++;
            }
        }

        return reader;
    }

    /**
     * Writes the value little-endian, with buffer[0] holding the lowest byte. Example: 0x0102
     * gives 02 01 00 00 00 00 00 00.
     */
    public final byte[] longToBytes(long x) {
        byte[] buffer = new byte[8];

        buffer[7] = (byte) (x >>> 56);
        buffer[6] = (byte) (x >>> 48);
        buffer[5] = (byte) (x >>> 40);
        buffer[4] = (byte) (x >>> 32);
        buffer[3] = (byte) (x >>> 24);
        buffer[2] = (byte) (x >>> 16);
        buffer[1] = (byte) (x >>> 8);
        buffer[0] = (byte) (x >>> 0);

        return buffer;
    }

}
