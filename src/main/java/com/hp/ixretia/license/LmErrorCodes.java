/*
 * Integer error codes shared by the license checking code.
 */
package com.hp.ixretia.license;

public class LmErrorCodes {

    public static final int LICENSE_ERROR = 11012;
    public static final int LIMIT_ERROR = 11014;
}
