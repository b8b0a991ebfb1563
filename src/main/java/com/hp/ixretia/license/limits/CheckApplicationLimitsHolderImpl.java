/*
 * Fixed limits holder built from a supplied license and limits, so features can be evaluated
 * against them instead of a checker's current license; nothing is reloaded.
 */
package com.hp.ixretia.license.limits;

import com.hp.ixretia.license.features.LmFeatures;
import com.hp.ixretia.license.validation.LicenseHolder;

public class CheckApplicationLimitsHolderImpl implements ApplicationLimitsHolder {

    private LicenseHolder license;
    private ApplicationLimits applicationLimits;

    public CheckApplicationLimitsHolderImpl(LicenseHolder licenseHolder, ApplicationLimits applicationLimits) {
        this.license = licenseHolder;
        this.applicationLimits = applicationLimits;

    }

    public void refreshLicense() {
        // this class is not able to refresh the license
    }

    public int getLusLimit() {
        return applicationLimits.getLusLimit();
    }

    public int getUduLimit() {
        return applicationLimits.getUduLimit();
    }

    public int getCncLimit() {
        return applicationLimits.getCncLimit();
    }

    public boolean isContractManagementEnabled() {
        return applicationLimits.isContractManagementEnabled();
    }

    public boolean isPolicyManagementEnabled() {
        return applicationLimits.isPolicyManagementEnabled();
    }

    /**
     * Same all-bits rule as the live holder: every requested bit must be set in the stored mask.
     */
    public boolean areExtraFeaturesEnabled(long extraFeaturesMask) {
        return (applicationLimits.getExtraFeaturesMask() & extraFeaturesMask) == extraFeaturesMask;
    }

    /**
     * Passes the supplied license, not one fetched from a checker, together with this holder.
     */
    public boolean isFeatureEnabled(LmFeatures.LmFeature lmFeature) {
        return lmFeature.isEnabled(license, this);
    }

}
