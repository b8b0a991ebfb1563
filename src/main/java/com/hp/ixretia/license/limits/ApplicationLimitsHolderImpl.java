/*
 * Live limits holder: loads the limits by having the checker refresh and then decoding the
 * checker's application data into ApplicationLimits. In a Spring context, setApplicationContext
 * runs init, which refreshes only the first time. Queries delegate to the current limits, so init
 * or setApplicationLimits must have run before them.
 */
package com.hp.ixretia.license.limits;

import com.hp.ixretia.license.L10nLm;
import com.hp.ixretia.license.features.LmFeatures;
import com.hp.ixretia.license.validation.LmChecker;
import com.hp.ixretia.license.validation.LmException;

import org.hp.ixretia.localization.LocalizedRuntimeException;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class ApplicationLimitsHolderImpl implements ApplicationLimitsHolder, ApplicationContextAware {

    private LmChecker lmChecker;
    private ApplicationLimits applicationLimits;
    private volatile boolean initialized = false;

    public void setApplicationLimits(ApplicationLimits applicationLimits) {
        this.applicationLimits = applicationLimits;
    }

    public void setLmChecker(LmChecker lmChecker) {
        this.lmChecker = lmChecker;
    }

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        init();
    }    

    public void init() {
        if (!initialized) {
            refreshLicense();
            initialized = true;
        }
    }

    public void refreshLicense() {
        lmChecker.refreshLicense();
        try {
            applicationLimits = ApplicationLimitsTranslator.decode(lmChecker.getApplicationData());
        } catch (LmException e) {
            // Decode errors, such as data not exactly twelve bytes long, are rethrown unchecked
            // with the LmException as cause; the previous limits stay in place.
            throw new LocalizedRuntimeException(new L10nLm("ERROR_11013_UnableToDecodeApplicationData"), e);
        }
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
     * True only if every requested bit is granted: stored 0b110 with request 0b010 gives true,
     * request 0b011 gives false, and request 0 gives true.
     */
    public boolean areExtraFeaturesEnabled(long extraFeaturesMask) {
        return (applicationLimits.getExtraFeaturesMask() & extraFeaturesMask) == extraFeaturesMask;
    }

    public boolean isFeatureEnabled(LmFeatures.LmFeature lmFeature) {
        return lmFeature.isEnabled(lmChecker.getLicense(), this);
    }

}
