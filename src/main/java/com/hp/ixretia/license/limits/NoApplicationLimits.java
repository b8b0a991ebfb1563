/*
 * Holder variant that ignores real licensing: its refreshLicense installs default
 * ApplicationLimits and a checker that reports every license valid. Because init in the base class
 * calls refreshLicense, the limits after startup are zero numeric limits, both management flags
 * on, and a mask that satisfies any non-negative request.
 */
package com.hp.ixretia.license.limits;

import com.hp.ixretia.license.L10nLm;
import com.hp.ixretia.license.validation.LicenseHolder;
import com.hp.ixretia.license.validation.LmChecker;
import com.hp.ixretia.license.validation.LmEnterKeyResult;
import com.hp.ixretia.license.validation.LmException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NoApplicationLimits extends ApplicationLimitsHolderImpl {


    /**
     * Replaces any injected checker, so later isFeatureEnabled calls pass the NullChecker's null
     * license to the feature.
     */
    public void refreshLicense() {
        setApplicationLimits(new ApplicationLimits());
        setLmChecker(new NullChecker());
    }

    /**
     * Checker that is always valid and never expired, returns null or zero for license details,
     * accepts any license string, and refuses to create licenses or enter keys.
     */
    private static class NullChecker implements LmChecker {
        private static Log log = LogFactory.getLog("LICENSE");


        public Log getLicenseLog() {
            return log;
        }

        public void refreshLicense() {
        }

        public int getRemainingDays() {
            return 0;
        }

        public boolean isValid() {
            return true;
        }

        public boolean isExpired() {
            return false;
        }

        public LicenseHolder getLicense() {
            return null;
        }

        public String createLicenseString() throws LmException {
            throw new LmException(11013, new L10nLm("Unsupported_Operation"));
        }

        public void checkLicenseString(String licenseString) throws LmException {
        }

        public String getLicenseInfo() {
            return null;
        }

        public String getLicenseKey() {
            return null;
        }

        public long getExpirationTime() {
            return 0;
        }

        public boolean systemDateCheck() {
            return false;
        }

        public byte[] getApplicationData() {
            return new byte[0];
        }

        public LmEnterKeyResult enterKey(String username, String licenseKey, boolean checkOnly) throws LmException {
            throw new LmException(11013, new L10nLm("Unsupported_Operation"));

        }
    }
}
