/*
 * Three editions; fromCode maps 0, 1 and 2 in order, and any other code falls back to Base.
 */
package com.ixvozo.toolkit.license;

public enum Edition {
    Base, Advanced, Full;

    public static Edition fromCode(int code) {
        switch(code) {
        case 0:
            return Base;
        case 1:
            return Advanced;
        case 2:
            return Full;
        default:
            return Base;
        }
    }
}
