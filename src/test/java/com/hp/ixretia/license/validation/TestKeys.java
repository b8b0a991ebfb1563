package com.hp.ixretia.license.validation;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Lays out key-shaped input as KeyReader reads it: the fields in their places, with a signature
 * that does not check.
 */
public final class TestKeys {

    private TestKeys() {
    }

    public static String layout(int validForDays, int sequenceNumber, int productId, int versionId, byte[] applicationData) throws LmException {
        int dataLength = applicationData == null ? 0 : applicationData.length;
        byte[] bytes = new byte[6 + dataLength + 128];
        bytes[0] = (byte) (dataLength << 1);
        LmUtils.intToBytes(validForDays, bytes, 1, 2);
        LmUtils.intToBytes(sequenceNumber, bytes, 3, 1);
        LmUtils.intToBytes(productId, bytes, 4, 1);
        LmUtils.intToBytes(versionId, bytes, 5, 1);
        if (dataLength > 0) {
            System.arraycopy(applicationData, 0, bytes, 6, dataLength);
        }
        Arrays.fill(bytes, 6 + dataLength, bytes.length, (byte) 0x5A);

        // The first character is the least significant base-36 digit; every 6th position is a dash.
        BigInteger value = new BigInteger(1, bytes);
        StringBuilder key = new StringBuilder();
        while (value.signum() > 0) {
            if ((key.length() + 1) % 6 == 0) {
                key.append('-');
            } else {
                BigInteger[] digit = value.divideAndRemainder(LmUtils.ENCODING_BASE);
                key.append(LmUtils.ENCODING_CHARACTERS[digit[1].intValue()]);
                value = digit[0];
            }
        }
        return key.toString();
    }
}
