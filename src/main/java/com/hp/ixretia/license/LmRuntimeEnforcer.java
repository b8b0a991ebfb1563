package com.hp.ixretia.license;

/**
 * Runtime license enforcement: keeps the license checked at most an hour apart.
 */
public interface LmRuntimeEnforcer {

    public void refreshLicense();

    public boolean checkLicense();

    public String getLicenseInfo();
}
