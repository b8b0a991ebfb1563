/*
 * Caches whether the license is valid and re-validates it through the injected checker when
 * needed. refreshLicense refreshes the checker and, only for a valid license, sets the flag and
 * refreshes the application limits; otherwise it logs at debug level and clears the flag. Both
 * setters must run first, and checkLicense requires an LmCheckerImpl, to which it casts.
 */
package com.hp.ixretia.license;

import com.hp.ixretia.license.limits.ApplicationLimitsHolder;
import com.hp.ixretia.license.validation.LmChecker;
import com.hp.ixretia.license.validation.LmCheckerImpl;

public class LmRuntimeEnforcerImpl implements LmRuntimeEnforcer {
    private boolean valid = false;
    private long nextCheckTime = 0;

    private LmChecker lmChecker;

    private ApplicationLimitsHolder applicationLimits;

    public void setLmChecker(LmChecker lmChecker) {
        this.lmChecker = lmChecker;
    }

    public void setApplicationLimits(ApplicationLimitsHolder applicationLimits) {
        this.applicationLimits = applicationLimits;
    }

    public void refreshLicense() {
        lmChecker.refreshLicense();
        if (lmChecker.isValid()) {
            valid = true;
            applicationLimits.refreshLicense();
        } else {
            lmChecker.getLicenseLog().debug(new L10nLm("ERROR_11014_InvalidLicense0", new Object[]{lmChecker.getLicenseInfo()}));
            valid = false;
        }
    }

    public boolean checkLicense() {
        long now = System.currentTimeMillis();
        // Also re-checks when the deadline is more than an hour ahead, meaning the clock went
        // back: a deadline of 10:00 set at 9:00, with the clock now at 8:30, gives 10:00 minus 1h
        // = 9:00 > 8:30.
        if ((nextCheckTime < now) ||
                ((LmCheckerImpl) lmChecker).licenseChanged() ||
                (nextCheckTime - 60 * 60 * 1000 > now)) {
            // time to check (check is done at minimal frequency of 1h - nextCheckTime is reset 1h ahead)
            ((LmCheckerImpl) lmChecker).invalidateLicenseStatus();
            refreshLicense();
        }
        nextCheckTime = System.currentTimeMillis() + 60 * 60 * 1000; // 60 min
        return valid;
    }

    public String getLicenseInfo() {
        return this.lmChecker.getLicenseInfo();
    }

}
