/*
 * Tests that LicenseLimitTranslator round-trips supported limit values and refuses unsupported
 * values and input that is too short.
 */
package com.ixretia.uddi.util.limit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.hp.ixretia.license.validation.LmException;

import org.junit.jupiter.api.Test;

class LicenseLimitTranslatorTest {

    @Test
    void tableValuesRoundTrip() throws Exception {
        // Each of these four values is accepted by encode and decodes back to an equal object.
        EntitiesLimits limits = new EntitiesLimits(100, 5000, Integer.MAX_VALUE, 10);
        assertEquals(limits, LicenseLimitTranslator.decode(LicenseLimitTranslator.encode(limits)));
    }

    @Test
    void otherValuesAndShortInputAreRefused() {
        LmException e = assertThrows(LmException.class,
                () -> LicenseLimitTranslator.encode(new EntitiesLimits(100, 100, 100, 150)));
        // The message names the first value that cannot be encoded.
        assertEquals("Unsupported limit: 150.", e.getMessage());
        // A default-constructed EntitiesLimits is also refused.
        assertThrows(LmException.class, () -> LicenseLimitTranslator.encode(new EntitiesLimits()));
        // A single byte is too short to decode.
        assertThrows(LmException.class, () -> LicenseLimitTranslator.decode(new byte[1]));
    }
}
