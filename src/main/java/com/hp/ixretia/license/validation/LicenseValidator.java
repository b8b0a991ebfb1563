package com.hp.ixretia.license.validation;

/**
 * Verifies that a license is signed with the vendor's key.
 */
public interface LicenseValidator {

    public void validate(LicenseHolder license) throws LmException;
}
