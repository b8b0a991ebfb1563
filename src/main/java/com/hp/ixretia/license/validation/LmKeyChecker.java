/*
 * Checks a license key for a user by decoding it with KeyReader and verifying it with LmValidator.
 * It then accepts only product ids 0 or 6 and version ids 0 or 1.
 */
package com.hp.ixretia.license.validation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LmKeyChecker {
    private static Log log = LogFactory.getLog("LICENSE");

    private KeyReader reader = null;
    private LmValidator validator = null;

    public void setKeyReader(KeyReader reader) {
        this.reader = reader;
    }

    public void setValidator(LmValidator validator) {
        this.validator = validator;
    }


    /**
     * A reader is created on demand but a validator is not; if none was set, the resulting
     * NullPointerException is caught like any other failure and yields false.
     */
    public Boolean validateKey(String username, String licenseKey) {
        if (reader == null) {
            reader = new KeyReader();
        }
        LmHolder license;
        try {
            license = reader.read(username, licenseKey);
            validator.validate(license);
        } catch (Throwable e) {
            log.debug("Can't validate license key.", e);
            return false;
        }
        if ((license.getProductId() != 0) && (license.getProductId() != 6)) {
            return false;
        }
        if ((license.getVersionId() != 0) && (license.getVersionId() != 1)) {
            return false;
        }
        return true;
    }

}
