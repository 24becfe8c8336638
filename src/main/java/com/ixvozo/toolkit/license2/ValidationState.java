/*
 * Carries an earlier runtime verdict into verifyLicense, with LIC_RT_VALID as the default.
 */
package com.ixvozo.toolkit.license2;

public class ValidationState {
    public RuntimeVerdict result = RuntimeVerdict.LIC_RT_VALID;
}
