/*
 * Checks that an LmHolder stored into the host's license configuration reads back with every field
 * equal, and that application data outside the byte range is refused when read.
 */
package com.hp.ixretia.license.validation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LmHolderTest {

    /** The host's configuration object: each setX stores what getX returns. */
    private static LmConfiguration.License license(Map<String, Object> fields) {
        return (LmConfiguration.License) Proxy.newProxyInstance(LmHolderTest.class.getClassLoader(),
                new Class<?>[]{LmConfiguration.License.class}, (proxy, method, args) -> {
                    // Strips the get or set prefix, so setUserName and getUserName share the key
                    // UserName.
                    String field = method.getName().substring(3);
                    // An unset field reads as null, which the proxy turns into a
                    // NullPointerException for a getter with a primitive return type.
                    return method.getName().startsWith("set") ? fields.put(field, args[0]) : fields.get(field);
                });
    }

    @Test
    void everyFieldRoundTripsThroughTheConfiguration() throws Exception {
        LmConfiguration.License stored = license(new HashMap<>());
        new LmHolder("alice", 7, 365, 6, 1, new byte[]{-128, 0, 127}, new BigInteger("123456789012345678901234567890")).store(stored);
        // Each byte is stored plus 128: -128, 0 and 127 become 0, 128 and 255.
        assertEquals("0,128,255", stored.getApplicationData());

        LmHolder read = new LmHolder(stored);
        assertEquals("alice", read.getUserName());
        assertEquals(7, read.getSequenceNumber());
        assertEquals(365, read.getValidForDays());
        assertEquals(6, read.getProductId());
        assertEquals(1, read.getVersionId());
        assertArrayEquals(new byte[]{-128, 0, 127}, read.getApplicationData());
        assertEquals(new BigInteger("123456789012345678901234567890"), read.getSignature());
    }

    @Test
    void applicationDataOutOfRangeIsRefused() {
        // The int fields are set to 0 so their getters have values; 256 lies above 255, the value
        // the highest byte maps to.
        Map<String, Object> fields = new HashMap<>(Map.of("ApplicationData", "1,256", "Signature", "1",
                "SequenceNumber", 0, "ValidForDays", 0, "ProductId", 0, "VersionId", 0));
        LmException e = assertThrows(LmException.class, () -> new LmHolder(license(fields)));
        assertEquals("Invalid format of application data: 1,256", e.getMessage());
    }
}
