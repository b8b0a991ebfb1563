/*
 * Bundles what enterKey returns: the decoded license, its expiration date and the limits read from
 * it.
 */
package com.hp.ixretia.license.validation;

import com.hp.ixretia.license.limits.ApplicationLimitsHolder;

import java.util.Date;

/**
 * An entered key: its license, its expiration and its limits.
 */
public class LmEnterKeyResult {

    /**
     * Stored as given; the Date is the caller's own object, not a copy.
     */
    private final LmHolder license;
    private final Date expiration;
    private final ApplicationLimitsHolder limits;

    public LmEnterKeyResult(LmHolder license, Date expiration, ApplicationLimitsHolder limits) {
        this.license = license;
        this.expiration = expiration;
        this.limits = limits;
    }

    public LmHolder getLicense() {
        return license;
    }

    public Date getExpiration() {
        return expiration;
    }

    public ApplicationLimitsHolder getLimits() {
        return limits;
    }
}
