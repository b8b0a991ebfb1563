/*
 * Lists the licensed features as enum constants, each answering isEnabled by reading its own flag
 * from the application limits, and indexes them by display name in a map filled once when the
 * class loads. Neither constant reads the license argument, so a null license is accepted.
 */
package com.hp.ixretia.license.features;

import com.hp.ixretia.license.limits.ApplicationLimitsHolder;
import com.hp.ixretia.license.validation.LicenseHolder;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The licensed features, each enabled by its flag in the application limits. The license may be
 * null.
 */
public class LmFeatures {

    public enum LmFeature {
        CONTRACT_MANAGEMENT("Contract Management") {
            public boolean isEnabled(LicenseHolder license, ApplicationLimitsHolder limits) {
                return limits.isContractManagementEnabled();
            }
        },
        POLICY_MANAGEMENT("Policy Management") {
            public boolean isEnabled(LicenseHolder license, ApplicationLimitsHolder limits) {
                return limits.isPolicyManagementEnabled();
            }
        };

        private final String name;

        LmFeature(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Each constant supplies its own body, so a new constant must implement this for the enum
         * to compile.
         */
        public abstract boolean isEnabled(LicenseHolder license, ApplicationLimitsHolder limits);
    }

    /**
     * Keyed by display name in declaration order; two constants with the same name would leave
     * only the later one.
     */
    private static final Map<String, LmFeature> FEATURES = new LinkedHashMap<String, LmFeature>();

    static {
        for (LmFeature feature : LmFeature.values()) {
            FEATURES.put(feature.getName(), feature);
        }
    }

    /**
     * All features by name, in declaration order.
     */
    public static Map<String, LmFeature> getFeatures() {
        return Collections.unmodifiableMap(FEATURES);
    }
}
