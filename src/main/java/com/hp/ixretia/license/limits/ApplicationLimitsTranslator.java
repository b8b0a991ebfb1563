/*
 * Converts ApplicationLimits to and from the twelve-byte application data carried by a license.
 * Bytes 0 to 2 hold the three limits on a compressed one-byte scale, byte 3 holds the contract
 * (bit 0) and policy (bit 1) flags, and bytes 4 to 11 hold the extra-features mask as a big-endian
 * long.
 */
package com.hp.ixretia.license.limits;

import com.hp.ixretia.license.L10nLm;
import com.hp.ixretia.license.LmErrorCodes;
import com.hp.ixretia.license.validation.LmException;

public class ApplicationLimitsTranslator {

    private static int MASK_CONTRACT_MANAGEMENT = 0x00000001;
    private static int MASK_POLICY_MANAGEMENT = 0x00000002;

    /**
     * Each limit is coded in a byte. The signed byte is shifted by 128, giving a value v (from 0..255). For given
     * intervals of v, the limit is set.
     *
     * @param b The byte representing the limit.
     * @return The limit.
     */
    public static int byteToLimit(byte b) {
        // convert byte to limit
        // byte comes from range -128 .. 127
        int intValue = b + 128; // shift to 0 .. 255

        // Step sizes grow with the value: 0 to 50 by 1, then by 2, 5, 10, 50, 100, 500 and 1000,
        // then four fixed values, and 255 means unlimited; byte 0 gives v 128 and limit 200 + 33 *
        // 10 = 530.
        if (intValue <= 50) {
            return intValue;
        }
        if (intValue <= 75) {
            return 50 + ((intValue - 50) * 2);
        }
        if (intValue <= 95) {
            return 100 + ((intValue - 75) * 5);
        }
        if (intValue <= 175) {
            return 200 + ((intValue - 95) * 10);
        }
        if (intValue <= 195) {
            return 1000 + ((intValue - 175) * 50);
        }
        if (intValue <= 225) {
            return 2000 + ((intValue - 195) * 100);
        }
        if (intValue <= 245) {
            return 5000 + ((intValue - 225) * 500);
        }
        if (intValue <= 250) {
            return 15000 + ((intValue - 245) * 1000);
        }
        if (intValue == 251) {
            return 25000;
        }
        if (intValue == 252) {
            return 30000;
        }
        if (intValue == 253) {
            return 50000;
        }
        if (intValue == 254) {
            return 100000;
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Inverse of byteToLimit that rounds down inside a band, so 537 gives 95 + 337 / 10 = 128,
     * byte 0, which decodes to 530; values from 20001 to 25000 round up to 25000, and anything
     * above 100000 becomes unlimited.
     */
    public static byte limitToByte(int limit) {
        int retVal;
        if (limit <= 50) {
            retVal = limit;
        } else if (limit <= 100) {
            retVal = 50 + ((limit - 50) / 2);
        } else if (limit <= 200) {
            retVal = 75 + ((limit - 100) / 5);
        } else if (limit <= 1000) {
            retVal = 95 + ((limit - 200) / 10);
        } else if (limit <= 2000) {
            retVal = 175 + ((limit - 1000) / 50);
        } else if (limit <= 5000) {
            retVal = 195 + ((limit - 2000) / 100);
        } else if (limit <= 15000) {
            retVal = 225 + ((limit - 5000) / 500);
        } else if (limit <= 20000) {
            retVal = 245 + ((limit - 15000) / 1000);
        } else if (limit <= 25000) {
            retVal = 251;
        } else if (limit <= 30000) {
            retVal = 252;
        } else if (limit <= 50000) {
            retVal = 253;
        } else if (limit <= 100000) {
            retVal = 254;
        } else {
            retVal = 255;
        }
        // Shifts 0..255 back into the signed byte range; a negative limit falls below it, e.g. -1
        // becomes (byte)(-129) = 127, which byteToLimit reads as Integer.MAX_VALUE.
        return (byte)(retVal - 128);
    }

    public static byte[] encode(ApplicationLimits limits) throws LmException {
        byte[] result = new byte[12];
        result[0] = limitToByte(limits.getLusLimit());
        result[1] = limitToByte(limits.getUduLimit());
        result[2] = limitToByte(limits.getCncLimit());
        result[3] = limits.isContractManagementEnabled() ? (byte) MASK_CONTRACT_MANAGEMENT : (byte) 0x00;
        if (limits.isPolicyManagementEnabled()) {
            // The int mask is ORed into the byte through compound assignment, which narrows back
            // to byte implicitly.
            result[3] |= MASK_POLICY_MANAGEMENT;
        }
        byte[] extraFeaturesBytes = encodeLong(limits.getExtraFeaturesMask());
        System.arraycopy(extraFeaturesBytes, 0, result, 4, extraFeaturesBytes.length);
        return result;
    }

    public static ApplicationLimits decode(byte[] applicationData) throws LmException {
        // Rejects missing or wrongly sized data with LICENSE_ERROR.
        if (applicationData == null || applicationData.length != 12) {
            throw new LmException(LmErrorCodes.LICENSE_ERROR, new L10nLm("ERROR_11012_LimitIsNotSpecified"));
        }
        int lusLimit = byteToLimit(applicationData[0]);
        int uduLimit = byteToLimit(applicationData[1]);
        int cncLimit = byteToLimit(applicationData[2]);
        byte[] extraFeaturesBytes = new byte[8];
        System.arraycopy(applicationData, 4, extraFeaturesBytes, 0, extraFeaturesBytes.length);
        return new ApplicationLimits(lusLimit, uduLimit, cncLimit,
                (applicationData[3] & MASK_CONTRACT_MANAGEMENT) == MASK_CONTRACT_MANAGEMENT,
                (applicationData[3] & MASK_POLICY_MANAGEMENT) == MASK_POLICY_MANAGEMENT, extraFeaturesBytes);
    }

    public static byte[] encodeLong(long extraFeaturesMask) {
        byte[] result = new byte[8];
        // Fills from the last index backwards, taking the low eight bits each time, so 0x0102
        // gives [0,0,0,0,0,0,1,2]; the sign-extending shift does not matter because only eight
        // bytes are taken.
        for (byte i = 7; i >= 0; i--) {
            result[i] = (byte) extraFeaturesMask;
            extraFeaturesMask >>= 8;
        }
        return result;
    }

    public static long decodeLong(byte[] encodedExtraFeatures) {
        long result = 0l;
        for (byte encodedExtraFeature : encodedExtraFeatures) {
            result <<= 8;
            // Adds 256 to negative bytes to read them unsigned: [0x01, 0xFF] gives 0x1FF = 511; an
            // empty array gives 0, and more than eight bytes keep only the last eight.
            result |= encodedExtraFeature >= 0 ? encodedExtraFeature : encodedExtraFeature + 256;
        }
        return result;
    }

}
