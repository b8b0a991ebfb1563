/*
 * Holds the checked state of the installed license and lets a key be entered for a user. In the
 * tests an invalid license reports a null license, an empty info string and -1 for remaining days
 * and expiration time.
 */
package com.hp.ixretia.license.validation;

import org.apache.commons.logging.Log;

/**
 * Checks and tracks the installed license.
 */
public interface LmChecker {

    public Log getLicenseLog();

    public void refreshLicense();

    public int getRemainingDays();

    public boolean isValid();

    public boolean isExpired();

    public LicenseHolder getLicense();

    public String createLicenseString() throws LmException;

    public void checkLicenseString(String licenseString) throws LmException;

    public String getLicenseInfo();

    public String getLicenseKey();

    public long getExpirationTime();

    public boolean systemDateCheck();

    public byte[] getApplicationData();

    public LmEnterKeyResult enterKey(String username, String licenseKey, boolean checkOnly) throws LmException;
}
