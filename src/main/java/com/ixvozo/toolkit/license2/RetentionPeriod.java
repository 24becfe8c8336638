/*
 * Retention choices are picked by position from a two-bit key field, so the order of the constants
 * matters.
 */
package com.ixvozo.toolkit.license2;

public enum RetentionPeriod {
    LIC_DTD_NONE(0),
    LIC_DTD_TEN(1),
    LIC_DTD_THIRTY(2),
    LIC_DTD_SIXTY(3),
    ;

    private final int days;

    RetentionPeriod(int days) {
        this.days = days;
    }

}
