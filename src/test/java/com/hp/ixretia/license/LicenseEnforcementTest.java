/*
 * Drives the enforcer and the limits holder from a context built by the example with an unsigned
 * key for alice, and checks that they follow the checker: no valid license, empty info, notices
 * only when something changes, and limits from the key's application data. A second test checks
 * the defaults of NoApplicationLimits.
 */
package com.hp.ixretia.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.ixretia.license.example.LicenseExample;
import com.hp.ixretia.license.features.LmFeatures;
import com.hp.ixretia.license.limits.ApplicationLimitsHolder;
import com.hp.ixretia.license.limits.NoApplicationLimits;
import com.hp.ixretia.license.validation.LmCheckerImpl;
import com.hp.ixretia.license.validation.TestKeys;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabase;

class LicenseEnforcementTest {

    @Test
    void enforcerAndLimitsHolderFollowTheChecker() throws Exception {
        EmbeddedDatabase database = LicenseExample.createDatabase();
        // The capture opens before the context so that notices sent during start-up are counted.
        try (LogCapture notifications = new LogCapture("NOTIFICATION");
             AnnotationConfigApplicationContext context = LicenseExample.createContext(database, "alice",
                     TestKeys.layout(365, 1, 6, 1, new byte[12]))) {
            LmRuntimeEnforcer enforcer = context.getBean(LmRuntimeEnforcer.class);
            assertFalse(enforcer.checkLicense());
            assertEquals("", enforcer.getLicenseInfo());
            // Four notices are logged by the first check; a second check adds none, and a new key
            // brings two more.
            assertEquals(4, notifications.messages.size());
            assertFalse(enforcer.checkLicense());
            assertEquals(4, notifications.messages.size());
            context.getBean(LmCheckerImpl.class).setKey("ABCDE-aBCDE");
            assertFalse(enforcer.checkLicense());
            assertEquals(6, notifications.messages.size());

            // The limits of an invalid license are decoded from twelve zero bytes.
            ApplicationLimitsHolder limits = context.getBean(ApplicationLimitsHolder.class);
            assertEquals(530, limits.getLusLimit());
            assertEquals(530, limits.getUduLimit());
            assertEquals(530, limits.getCncLimit());
            assertFalse(limits.isContractManagementEnabled());
            // With this data a mask of 0 passes and a mask of 1 does not.
            assertTrue(limits.areExtraFeaturesEnabled(0));
            assertFalse(limits.areExtraFeaturesEnabled(1));
            assertFalse(limits.isFeatureEnabled(LmFeatures.LmFeature.POLICY_MANAGEMENT));
        } finally {
            database.shutdown();
        }
    }

    @Test
    void noApplicationLimitsGiveTheUnlicensedDefaultsWithEveryFeatureOn() {
        NoApplicationLimits limits = new NoApplicationLimits();
        // A null context is enough for the values checked here.
        limits.setApplicationContext(null);
        assertEquals(0, limits.getLusLimit());
        assertEquals(0, limits.getCncLimit());
        // Long.MAX_VALUE sets every bit but the sign bit, and all of them pass.
        assertTrue(limits.areExtraFeaturesEnabled(Long.MAX_VALUE));
        for (LmFeatures.LmFeature feature : LmFeatures.getFeatures().values()) {
            assertTrue(limits.isFeatureEnabled(feature), feature.getName());
        }
    }
}
