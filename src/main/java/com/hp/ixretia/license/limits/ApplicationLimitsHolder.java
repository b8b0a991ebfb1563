/*
 * Exposes the licensed LUS, UDU and CNC limits, the contract and policy management flags, an extra
 * features mask test and a per-feature check, with a refresh to reload them.
 */
package com.hp.ixretia.license.limits;

import com.hp.ixretia.license.features.LmFeatures;

/**
 * Licensed limits and features of the application.
 */
public interface ApplicationLimitsHolder {

    public void refreshLicense();

    public int getLusLimit();

    public int getUduLimit();

    public int getCncLimit();

    public boolean isContractManagementEnabled();

    public boolean isPolicyManagementEnabled();

    public boolean areExtraFeaturesEnabled(long extraFeaturesMask);

    public boolean isFeatureEnabled(LmFeatures.LmFeature lmFeature);
}
