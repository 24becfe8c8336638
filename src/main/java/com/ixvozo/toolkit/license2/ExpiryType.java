/*
 * Lists the ways a license can expire, each with a private numeric code.
 */
package com.ixvozo.toolkit.license2;

public enum ExpiryType {
    LIC_EX_UNDEFINED(0),
    LIC_EX_VALIDITY_PERIOD(1),
    LIC_EX_FIXED_DATE(2),
    ;

    private final int code;

    ExpiryType(int code) {
        this.code = code;
    }
}
