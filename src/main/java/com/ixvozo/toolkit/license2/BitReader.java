package com.ixvozo.toolkit.license2;

import java.util.BitSet;

/**
 * Bit buffer of key characters, 5 bits each, first character and most significant bit first.
 * The 32-symbol alphabet is the set left after LicenseKeyParser's normalisation (the real
 * symbol order is not known; this one is letters, then digits).
 */
class BitReader {
    private final String alphabet;
    private final BitSet bits = new BitSet();
    private int size = 0;

    BitReader(LicenseVersion version) {
        alphabet = version == LicenseVersion.LIC_AVG_10 ? "ABCDEFGHIJKLMNOPQRSTUVWXYZ234679"
                : "ABCDEFGHJKLMNOPQRSTUVWXYZ2346789";
    }

    /**
     * Appends 5 bits after the current end. A character outside the alphabet throws code 3 before
     * size changes, so nothing is added.
     */
    void addChar(char ch) throws LicenseException {
        int value = alphabet.indexOf(ch);
        if (value < 0) throw new LicenseException(3);
        size += 5;
        write(value, size - 5, 5);
    }

    void add(char ch) throws LicenseException {
        addChar(ch);
    }

    /**
     * Bits never written read as 0. Up to 32 bits fit in the int; more lose the high bits.
     * Example: after add('B'), which is index 1, readBits(0, 5) gives 1 (00001).
     */
    int readBits(int start, int count) {
        int value = 0;
        for (int i = start; i < start + count; i++) {
            value = (value << 1) | (bits.get(i) ? 1 : 0);
        }
        return value;
    }

    int read(int start, int count) {
        return readBits(start, count);
    }

    /**
     * Writes the low count bits of value, most significant first. size is not changed, so writing
     * past size() does not extend it.
     */
    void write(int value, int start, int count) {
        for (int i = 0; i < count; i++) {
            bits.set(start + i, ((value >> (count - 1 - i)) & 1) != 0);
        }
    }

    int size() {
        return size;
    }

    /**
     * Replaces both bits and size. The alphabet stays this reader's own, so charAt decodes with
     * it.
     */
    void copyFrom(BitReader other) {
        bits.clear();
        bits.or(other.bits);
        size = other.size;
    }

    char charAt(int charIndex) {
        return alphabet.charAt(read(charIndex * 5, 5));
    }
}
