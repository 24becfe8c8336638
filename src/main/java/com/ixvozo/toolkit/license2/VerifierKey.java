package com.ixvozo.toolkit.license2;

/**
 * Parameters of one serial check: the bits (mask) of the shifted MD5 byte compared with the
 * serial, and the seed hashed before the key.
 */
class VerifierKey {
    final int mask;
    final int shift;
    final long seed;

    /**
     * Values are stored as given; nothing here checks the range of mask or shift.
     */
    VerifierKey(int mask, int shift, long seed) {
        this.mask = mask;
        this.shift = shift;
        this.seed = seed;
    }
}
