/*
 * Converts an EntitiesLimits to a twelve-byte array and back, storing each limit as a four-bit
 * code. Two static tables, filled once in the static block, map the sixteen supported limit values
 * to codes 0 to 15 and back. The public encode and decode each call a private helper that packs or
 * unpacks one byte holding two codes. Byte 0 carries business entities in the high nibble and
 * tModels in the low nibble, byte 1 carries business services and binding templates, and any limit
 * missing from the table makes encoding fail with LmException.
 */
package com.ixretia.uddi.util.limit;

import com.hp.ixretia.license.L10nLm;
import com.hp.ixretia.license.validation.LmException;

import java.util.HashMap;
import java.util.Map;

public class LicenseLimitTranslator {
    private static final Integer MAX_LIMIT = new Integer(Integer.MAX_VALUE);
    private static final Integer TEN = new Integer(10);
    private static final Integer TWENTY = new Integer(20);
    private static final Integer THIRTY = new Integer(30);
    private static final Integer FORTY = new Integer(40);
    private static final Integer FIFTY = new Integer(50);
    private static final Integer SIXTY = new Integer(60);
    private static final Integer SEVENTY = new Integer(70);
    private static final Integer EIGHTY = new Integer(80);
    private static final Integer NINETY = new Integer(90);
    private static final Integer HUNDRED = new Integer(100);
    private static final Integer TWO_HUNDRED = new Integer(200);
    private static final Integer FIVE_HUNDRED = new Integer(500);
    private static final Integer THOUSAND = new Integer(1000);
    private static final Integer TWO_THOUSAND = new Integer(2000);
    private static final Integer FIVE_THOUSAND = new Integer(5000);

    /**
     * Lookups go through Integer.equals, so the autoboxed int passed to get in the helper finds
     * these entries by value.
     */
    private static Map<Integer, Byte> limit2Byte = new HashMap<Integer, Byte>();

    /**
     * Exact inverse of limit2Byte; together the two tables cover every four-bit code from 0 to 15.
     */
    private static Map<Byte, Integer> byte2Limit = new HashMap<Byte, Integer>();

    static {
        // Integer.MAX_VALUE takes code 0, and the fifteen round limits from 10 to 5000 take codes
        // 1 to 15 in ascending order.
        limit2Byte.put(MAX_LIMIT, new Byte((byte) 0));
        limit2Byte.put(TEN, new Byte((byte) 1));
        limit2Byte.put(TWENTY, new Byte((byte) 2));
        limit2Byte.put(THIRTY, new Byte((byte) 3));
        limit2Byte.put(FORTY, new Byte((byte) 4));
        limit2Byte.put(FIFTY, new Byte((byte) 5));
        limit2Byte.put(SIXTY, new Byte((byte) 6));
        limit2Byte.put(SEVENTY, new Byte((byte) 7));
        limit2Byte.put(EIGHTY, new Byte((byte) 8));
        limit2Byte.put(NINETY, new Byte((byte) 9));
        limit2Byte.put(HUNDRED, new Byte((byte) 10));
        limit2Byte.put(TWO_HUNDRED, new Byte((byte) 11));
        limit2Byte.put(FIVE_HUNDRED, new Byte((byte) 12));
        limit2Byte.put(THOUSAND, new Byte((byte) 13));
        limit2Byte.put(TWO_THOUSAND, new Byte((byte) 14));
        limit2Byte.put(FIVE_THOUSAND, new Byte((byte) 15));

        byte2Limit.put(new Byte((byte) 0), MAX_LIMIT);
        byte2Limit.put(new Byte((byte) 1), TEN);
        byte2Limit.put(new Byte((byte) 2), TWENTY);
        byte2Limit.put(new Byte((byte) 3), THIRTY);
        byte2Limit.put(new Byte((byte) 4), FORTY);
        byte2Limit.put(new Byte((byte) 5), FIFTY);
        byte2Limit.put(new Byte((byte) 6), SIXTY);
        byte2Limit.put(new Byte((byte) 7), SEVENTY);
        byte2Limit.put(new Byte((byte) 8), EIGHTY);
        byte2Limit.put(new Byte((byte) 9), NINETY);
        byte2Limit.put(new Byte((byte) 10), HUNDRED);
        byte2Limit.put(new Byte((byte) 11), TWO_HUNDRED);
        byte2Limit.put(new Byte((byte) 12), FIVE_HUNDRED);
        byte2Limit.put(new Byte((byte) 13), THOUSAND);
        byte2Limit.put(new Byte((byte) 14), TWO_THOUSAND);
        byte2Limit.put(new Byte((byte) 15), FIVE_THOUSAND);
    }

    public static byte[] encode(EntitiesLimits entitiesLimits) throws LmException {
        // Only the first two bytes carry limits; bytes 2 to 11 hold zero, and decode reads nothing
        // past byte 1.
        final byte[] result = new byte[12];
        for (int i = 2; i < result.length; i++) {
            result[i] = 0;
        }
        // The pairing of limits to bytes and nibbles must match decode exactly, or stored values
        // come back in the wrong fields.
        result[0] = encode(entitiesLimits.getBusinessEntitiesLimit(), entitiesLimits.getTModelsLimit());
        result[1] = encode(entitiesLimits.getBusinessServicesLimit(), entitiesLimits.getBindingTemplatesLimit());
        return result;
    }

    private static byte encode(int limitA, int limitB) throws LmException {
        Byte aLimit = limit2Byte.get(limitA);
        if (aLimit == null) {
            throw new LmException(new L10nLm("ERROR_11012_UnsupportedLimit_P1", Integer.toString(limitA)));
        }
        Byte bLimit = limit2Byte.get(limitB);
        if (bLimit == null) {
            throw new LmException(new L10nLm("ERROR_11012_UnsupportedLimit_P1", Integer.toString(limitB)));
        }
        // The first code goes in the high nibble, so limits 10 and 20 give codes 1 and 2 and the
        // byte (1 << 4 | 2) = 18. A high code of 8 or more makes the int exceed 127, so the cast
        // gives a negative byte: 5000 with Integer.MAX_VALUE gives 240, stored as -16.
        return (byte) (aLimit << 4 | bLimit);
    }

    public static EntitiesLimits decode(byte[] bytes) throws LmException {
        EntitiesLimits entitiesLimits = new EntitiesLimits();
        // Fewer than two bytes cannot hold all four codes, so null or short input is rejected
        // before any decoding; bytes after the second are ignored.
        if (bytes == null || bytes.length < 2) {
            throw new LmException(new L10nLm("ERROR_11012_LimitIsNotSpecified"));
        } else {
            int[] limits = decode(bytes[0]);
            entitiesLimits.setBusinessEntitiesLimit(limits[0]);
            entitiesLimits.setTModelsLimit(limits[1]);

            limits = decode(bytes[1]);
            entitiesLimits.setBusinessServicesLimit(limits[0]);
            entitiesLimits.setBindingTemplatesLimit(limits[1]);

            return entitiesLimits;
        }
    }

    private static int[] decode(byte aByte) throws LmException {
        final int[] result = new int[2];

        // For the stored value -16 this gives 240, whose high nibble 15 maps back to 5000;
        // shifting -16 itself would give -1, which is not a key in byte2Limit.
        int limitsInInt = aByte >= 0 ? aByte : aByte + 256; // this is needed to remove sign, a negative byte is sign-extended when widened to int which makes problems with shifting

        final byte aLimit = (byte) (limitsInInt >> 4); // the most significant bits
        final byte bLimit = (byte) (limitsInInt & 0x0F); // remove most significant bits to get the less significant bits

        final Integer iA = byte2Limit.get(aLimit);
        if (iA == null) {
            throw new LmException(new L10nLm("ERROR_11012_UnsupportedLimit_P1", Integer.toString(aLimit)));
        }
        result[0] = iA;

        final Integer iB = byte2Limit.get(bLimit);
        if (iB == null) {
            throw new LmException(new L10nLm("ERROR_11012_UnsupportedLimit_P1", Integer.toString(bLimit)));
        }
        result[1] = iB;


        return result;
    }
}
