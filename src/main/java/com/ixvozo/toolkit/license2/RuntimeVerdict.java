/*
 * Runtime verdicts on a key; checkValidity accepts only LIC_RT_VALID and throws for every other
 * verdict.
 */
package com.ixvozo.toolkit.license2;

enum RuntimeVerdict {
    LIC_RT_VALID(0),
    LIC_RT_REFUSED_SOFT(1),
    LIC_RT_REFUSED_HARD(2),
    LIC_RT_COULD_NOT_VERIFY(3),
    ;

    private final int code;

    RuntimeVerdict(int code) {
        this.code = code;
    }
}
