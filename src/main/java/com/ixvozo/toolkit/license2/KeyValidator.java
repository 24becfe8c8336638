/*
 * Gives a runtime verdict for a key's first character, and every call returns
 * LIC_RT_COULD_NOT_VERIFY.
 */
package com.ixvozo.toolkit.license2;

class KeyValidator {

    public RuntimeVerdict verdictFor(char keyPrefixChar) {
        return RuntimeVerdict.LIC_RT_COULD_NOT_VERIFY;
    }
}
