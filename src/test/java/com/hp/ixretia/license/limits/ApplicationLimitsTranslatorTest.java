/*
 * Checks that limits encode to twelve bytes and decode back equal, that limits between steps come
 * back as a table step, and that data of the wrong length is refused.
 */
package com.hp.ixretia.license.limits;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.hp.ixretia.license.LmErrorCodes;
import com.hp.ixretia.license.validation.LmException;

import org.junit.jupiter.api.Test;

class ApplicationLimitsTranslatorTest {

    @Test
    void twelveBytesRoundTrip() throws Exception {
        ApplicationLimits limits = new ApplicationLimits(250, 5000, Integer.MAX_VALUE, false, true,
                new byte[]{-128, 0, 0, 0, 0, 0, 0, 1});
        byte[] encoded = ApplicationLimitsTranslator.encode(limits);
        assertEquals(12, encoded.length);
        ApplicationLimits decoded = ApplicationLimitsTranslator.decode(encoded);
        assertEquals(limits, decoded);
        // The eight mask bytes read first byte highest: 0x80, six zeros and 1 give
        // 0x8000000000000001, which is Long.MIN_VALUE + 1.
        assertEquals(Long.MIN_VALUE + 1, decoded.getExtraFeaturesMask());
    }

    @Test
    void limitsBetweenStepsRoundToTheTable() {
        // 257 comes back as 250, 26000 as 30000 and 100001 as Integer.MAX_VALUE.
        assertEquals(250, ApplicationLimitsTranslator.byteToLimit(ApplicationLimitsTranslator.limitToByte(257)));
        assertEquals(30000, ApplicationLimitsTranslator.byteToLimit(ApplicationLimitsTranslator.limitToByte(26000)));
        assertEquals(Integer.MAX_VALUE, ApplicationLimitsTranslator.byteToLimit(ApplicationLimitsTranslator.limitToByte(100001)));
    }

    @Test
    void wrongLengthIsRefused() {
        LmException e = assertThrows(LmException.class, () -> ApplicationLimitsTranslator.decode(new byte[11]));
        // Eleven bytes fail with the general license error code, and null is refused too.
        assertEquals(LmErrorCodes.LICENSE_ERROR, e.getCode());
        assertThrows(LmException.class, () -> ApplicationLimitsTranslator.decode(null));
    }
}
