package com.hp.ixretia.license.validation;

import com.hp.ixretia.license.L10nLm;
import com.hp.ixretia.license.features.LmFeatures;
import com.hp.ixretia.license.limits.ApplicationLimits;
import com.hp.ixretia.license.limits.ApplicationLimitsHolderImpl;
import com.hp.ixretia.license.limits.ApplicationLimitsTranslator;
import com.ixretia.uddi.util.limit.EntitiesLimits;
import com.ixretia.uddi.util.limit.LicenseLimitTranslator;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.springframework.web.util.HtmlUtils;

/**
 * Utility class.
 */
public class LmUtils {
    /** Number of fixed license bytes (bytes used for storing the basic license info). */
    public static final int LICENSE_BYTE_COUNT = 5;

    /** Algorithm used to create hash code of the license. */
    public static final String HASH_ALGORITHM = "MD5";

    /** All characters used for encoding license key into printable string. */
    public static final char[] ENCODING_CHARACTERS = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
        'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J',
        'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T',
        'U', 'V', 'W', 'X', 'Y', 'Z'
    };

    /** Base of the number system used for encoding/decoding license key.
     *  Equals ENCODING_CHARACTERS.length. */
    public static final BigInteger ENCODING_BASE = new BigInteger(""+ENCODING_CHARACTERS.length);

    /**
     * Creates an array of bytes that represents the given parameters stored in fixed numbers of bytes,
     * followed by the additional application data.
     * @param expiration Expiration date.
     * @param sn Sequence number.
     * @param pid Product ID.
     * @param vid Version ID.
     * @param addData Additional application data (optional).
     * @return Array of bytes that represents the parameters.
     */
    public static byte[] getLicenseBytes(int expiration, int sn, int pid, int vid, byte[] addData) throws LmException {
        int addDataLen = addData != null ? addData.length : 0;
        byte[] fixedLen = new byte[LICENSE_BYTE_COUNT+addDataLen];
        intToBytes(expiration, fixedLen, 0, 2);
        intToBytes(sn, fixedLen, 2, 1);
        intToBytes(pid, fixedLen, 3, 1);
        intToBytes(vid, fixedLen, 4, 1);
        if (addDataLen > 0) {
            System.arraycopy(addData, 0, fixedLen, LICENSE_BYTE_COUNT, addDataLen);
        }
        return fixedLen;
    }

    /**
     * Calculates hash code of given license -- combines license bytes with user name.
     * @param userName user name (can not be <code>null</code>).
     * @param licenseBytes array of license bytes. See {@link #getLicenseBytes}.
     * @return hash code
     */
    public static byte[] calculateHash(final String userName, final byte[] licenseBytes) throws LmException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance(HASH_ALGORITHM);
            md.update(userName.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new LmException(new L10nLm("ERROR_CantCalculateHash"), e);
        }
        return md.digest(licenseBytes);
    }

    /**
     * Calculates hash code of given array of license bytes.
     * @param licenseBytes array of license bytes. See {@link #getLicenseBytes}.
     * @return hash code
     */
    public static byte[] calculateHash(final byte[] licenseBytes) throws LmException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance(HASH_ALGORITHM);
        } catch (Exception e) {
            throw new LmException(new L10nLm("ERROR_CantCalculateHash"), e);
        }
        return md.digest(licenseBytes);
    }

    /**
     * Stores <code>int</code> into array of <code>byte</code>.
     * @param number Number to be stored into array.
     * @param dst Array that will store given number.
     * @param offset Offset in the dst array from which the values will be stored.
     * @param span Number of bytes that will be used for storing given number.
     * @return Array of bytes where given number is stored.
     */
    public static byte[] intToBytes(int number, byte[] dst, int offset, int span) throws LmException {
        int c = span;
        while (number > 0) {
            /* storing each byte shifted by -128 in little-endian manner */
            dst[offset] = (byte)(number%256-128);
            number /= 256;
            offset++;
            if (--c < 0) {
                throw new LmException(new L10nLm("ERROR_CantEncodeNumber"));
            }
        }
        while (c > 0) {
            dst[offset] = Byte.MIN_VALUE;
            offset++;
            c--;
        }
        return dst;
    }

    /**
     * Restores <code>int</code> from array of <code>byte</code>.
     * @param bytes Array where number is stored.
     * @param offset Offset in the bytes array from which the values are received.
     * @param span Number of bytes that were used for storing given number.
     * @return Required number.
     */
    public static int bytesToInt(byte[] bytes, int offset, int span) {
        int res = 0;
        for (int i=0; i<span; i++) {
            res += (bytes[offset+i]+128)*Math.pow(256, i);
        }
        return res;
    }

    /**
     * Calculates expiration date from given date and validity in days.
     * @param date         Some date (usually date of installation).
     * @param validForDays Days that the license is valid for.
     * @return             Calculated expiration date.
     */
    public static Date calculateExpirationDate(long date, int validForDays) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(date);
        c.add(Calendar.DATE, validForDays);
        return c.getTime();
    }

    /**
     * Transforms array of bytes into presentable (human readable) string of numbers in range 0..255.
     * @param data Input array of bytes.
     * @return String of numbers separated by commas.
     */
    public static String byteArrayToString(byte[] data) {
        if (data == null || data.length == 0) {
            return "";
        }
        StringBuffer buff = new StringBuffer();
        for (int i=0; i<data.length; i++) {
            if (buff.length() > 0) {
                buff.append(",");
            }
            buff.append(data[i]+128);
        }
        return buff.toString();
    }

    /**
     * Transforms string of numbers separated by commas back to array of bytes.
     * @param data Array of numbers separated by commas in range 0..255.
     * @return Array of bytes the string represents.
     */
    public static byte[] stringToByteArray(String data) throws LmException {
        if (data == null || data.length() == 0) {
            return new byte[0];
        }
        StringTokenizer st = new StringTokenizer(data, ",");
        byte[] res = new byte[st.countTokens()];
        int count = 0;
        while (st.hasMoreTokens()) {
            String item = st.nextToken();
            try {
                int number = Integer.parseInt(item);
                if (number < 0 || number > 255) {
                    throw new LmException(new L10nLm("ERROR_InvalidFormatOfAppData_P1", data));
                }
                res[count++] = (byte)(number-128);
            } catch (NumberFormatException e) {
                throw new LmException(new L10nLm("ERROR_InvalidFormatOfAppData_P1", data));
            }
        }

        return res;
    }

    /**
     * Creates HTML document with information about given registry key, user name and comment.
     * @param userName User name.
     * @param licenseKey Generated license key.
     * @param note Optional note.
     * @return HTML document with license information.
     */
    public static String createRegistryLicenseDocument(final String userName, final String licenseKey, final String note) throws LmException {
        LmHolder key = new KeyReader().read(userName, licenseKey);
        EntitiesLimits eUse = LicenseLimitTranslator.decode(key.getApplicationData());
        Calendar cal = Calendar.getInstance();
        cal.set(2003, Calendar.JANUARY, 1, 0, 0, 0);
        cal.add(Calendar.DAY_OF_YEAR, key.getValidForDays());

        SimpleDateFormat dateFormat = (SimpleDateFormat) SimpleDateFormat.getInstance();
        dateFormat.applyPattern("dd.MM.yyyy");
        return new L10nLm("TXT_RegistryLicenseInfoDocument_P1",
            new Object[] {
                Integer.valueOf(key.getProductId()),
                Integer.valueOf(key.getVersionId()),
                key.getValidForDays() == 0 ? "unlimited" : Integer.valueOf(key.getValidForDays()),
                dateFormat.format(cal.getTime()),
                eUse.getBusinessEntitiesLimit() == Integer.MAX_VALUE ? "unlimited" : Integer.valueOf(eUse.getBusinessEntitiesLimit()),
                eUse.getBusinessServicesLimit() == Integer.MAX_VALUE ? "unlimited" : Integer.valueOf(eUse.getBusinessServicesLimit()),
                eUse.getBindingTemplatesLimit() == Integer.MAX_VALUE ? "unlimited" : Integer.valueOf(eUse.getBindingTemplatesLimit()),
                eUse.getTModelsLimit() == Integer.MAX_VALUE ? "unlimited" : Integer.valueOf(eUse.getTModelsLimit()),
                escapeString(key.getUserName()),
                licenseKey,
                (note == null || "".equals(note)) ? "" : new L10nLm("TXT_LicenseNoteDocument", new String [] {escapeString(note)}).toString()
            }
        ).getString();
    }

    /**
     * Creates HTML document with information about given key, user name and comment,
     * including the list of enabled features.
     * @param userName User name.
     * @param licenseKey Generated license key.
     * @param note       Optional note.
     * @return HTML document with license information.
     */
    public static String createLicenseDocument(final String userName, final String licenseKey, final String note) throws LmException {
        final LmHolder key = new KeyReader().read(userName, licenseKey);
        final ApplicationLimits appLimits = ApplicationLimitsTranslator.decode(key.getApplicationData());
        final ApplicationLimitsHolderImpl appLimitsHolder = new ApplicationLimitsHolderImpl();
        appLimitsHolder.setApplicationLimits(appLimits);
        final StringBuffer featuresSection = new StringBuffer();
        final Map<String, LmFeatures.LmFeature> features = LmFeatures.getFeatures();
        for (final LmFeatures.LmFeature feature : features.values()) {
            if (feature.isEnabled(key,appLimitsHolder)) {
                featuresSection.append(feature.getName());
                for (int i=0; i<(28-feature.getName().length()); i++) { featuresSection.append('.'); }
                featuresSection.append(": enabled\n");
            }
        }

        return new L10nLm("TXT_LicenseInfoDocument_P1",
            new Object[] {
                Integer.valueOf(key.getProductId()),
                Integer.valueOf(key.getVersionId()),
                key.getValidForDays() == 0 ? "unlimited" : Integer.valueOf(key.getValidForDays()),
                appLimits.getCncLimit() == Integer.MAX_VALUE ? "unlimited" : Integer.valueOf(appLimits.getCncLimit()),
                appLimits.getLusLimit() == Integer.MAX_VALUE ? "unlimited" : Integer.valueOf(appLimits.getLusLimit()),
                featuresSection.toString(),
                escapeString(key.getUserName()),
                licenseKey,
                (note == null || "".equals(note)) ? "" : new L10nLm("TXT_LicenseNoteDocument", new String [] {escapeString(note)}).toString()
            }
        ).getString();
    }

    /**
     * Calculates difference between two licenses (keys).
     * @param username0 User name of the first license.
     * @param license0 Serialized form of the first license.
     * @param username1 User name of the second license.
     * @param license1 Serialized form of the second license.
     * @return A list containing differences between specified licenses (the list is empty if both licenses are equal).
     * @throws LmException In the case the specified keys are not valid licenses.
     * @see LmUtils.LicenseDifference
     */
    public static List<LicenseDifference> getDifferencies(String username0, String license0, String username1, String license1) throws LmException {
        final List<LicenseDifference> retVal = new ArrayList<>();

        if (!(license0 == null && license1 == null) && !(license0 != null && license0.equals(license1))
        || !(username0 == null && username1 == null) && !(username0 != null && username0.equals(username1))) {
            final KeyReader keyReader = new KeyReader();
            final LmHolder lmHolder0 = keyReader.read(username0, license0);
            final LmHolder lmHolder1 = keyReader.read(username1, license1);

            if (username0 == null ? username1 != null : !username0.equals(username1)) {
                retVal.add(new LicenseDifference(LicenseDifference.FN_USERNAME, username0, username1));
            }

            if (lmHolder0.getProductId() != lmHolder1.getProductId()) {
                retVal.add(new LicenseDifference(LicenseDifference.FN_PRODUCT_ID, Integer.valueOf(lmHolder0.getProductId()), Integer.valueOf(lmHolder1.getProductId())));
            }

            if (lmHolder0.getVersionId() != lmHolder1.getVersionId()) {
                retVal.add(new LicenseDifference(LicenseDifference.FN_VERSION_ID, Integer.valueOf(lmHolder0.getVersionId()), Integer.valueOf(lmHolder1.getVersionId())));
            }

            if (lmHolder0.getSequenceNumber() != lmHolder1.getSequenceNumber()) {
                retVal.add(new LicenseDifference(LicenseDifference.FN_SEQUENCE_NUMBER, Integer.valueOf(lmHolder0.getSequenceNumber()), Integer.valueOf(lmHolder1.getSequenceNumber())));
            }

            if (lmHolder0.getValidForDays() != lmHolder1.getValidForDays()) {
                retVal.add(new LicenseDifference(LicenseDifference.FN_VALID_FOR, Integer.valueOf(lmHolder0.getValidForDays()), Integer.valueOf(lmHolder1.getValidForDays())));
            }

            final ApplicationLimits applicationLimits0 = ApplicationLimitsTranslator.decode(lmHolder0.getApplicationData());
            final ApplicationLimits applicationLimits1 = ApplicationLimitsTranslator.decode(lmHolder1.getApplicationData());

            if (applicationLimits0.getLusLimit() != applicationLimits1.getLusLimit()) {
                retVal.add(new LicenseDifference(LicenseDifference.FN_LUS, Integer.valueOf(applicationLimits0.getLusLimit()), Integer.valueOf(applicationLimits1.getLusLimit())));
            }

            if (applicationLimits0.getUduLimit() != applicationLimits1.getUduLimit()) {
                retVal.add(new LicenseDifference(LicenseDifference.FN_UDU, Integer.valueOf(applicationLimits0.getUduLimit()), Integer.valueOf(applicationLimits1.getUduLimit())));
            }

            final ApplicationLimitsHolderImpl holder0 = new ApplicationLimitsHolderImpl();
            holder0.setApplicationLimits(applicationLimits0);
            final ApplicationLimitsHolderImpl holder1 = new ApplicationLimitsHolderImpl();
            holder1.setApplicationLimits(applicationLimits1);

            for (final LmFeatures.LmFeature lmFeature : LmFeatures.getFeatures().values()) {
                if (lmFeature.isEnabled(lmHolder0, holder0) != lmFeature.isEnabled(lmHolder1, holder1)) {
                    retVal.add(new LicenseDifference(LicenseDifference.FN_FEATURE, Boolean.valueOf(lmFeature.isEnabled(lmHolder0, holder0)), Boolean.valueOf(lmFeature.isEnabled(lmHolder1, holder1))));
                }
            }

            if (!Arrays.equals(lmHolder0.getApplicationData(), lmHolder1.getApplicationData())) {
                retVal.add(new LicenseDifference(LicenseDifference.FN_APPLICATION_DATA, null, null));
            }
        }

        return retVal;
    }

    /**
     * Represents the difference between two licenses -- a field-value(s) pair.
     */
    public static class LicenseDifference {
        /** Constant for field name: Version ID */
        public static final String FN_VERSION_ID = "versionId";
        /** Constant for field name: Product ID */
        public static final String FN_PRODUCT_ID = "productId";
        /** Constant for field name: User name */
        public static final String FN_USERNAME = "username";
        /** Constant for field name: Valid for ... */
        public static final String FN_VALID_FOR = "validFor";
        /** Constant for field name: Sequence number */
        public static final String FN_SEQUENCE_NUMBER = "sequnce number";
        /** Constant for field name: LUS limit */
        public static final String FN_LUS = "LUS";
        /** Constant for field name: UDU limit */
        public static final String FN_UDU = "UDU";
        /** Constant for field name: Feature  */
        public static final String FN_FEATURE = "feature";
        /** Constant for field name: Additional Application Data */
        public static final String FN_APPLICATION_DATA = "application data";

        private String fieldName;
        /** The first value. Can be <code>null</code> (e.g. in case of <i>Additional Application Data</i> comparison). */
        private Object value0;
        /** The second value. Can be <code>null</code> (e.g. in case of <i>Additional Application Data</i> comparison). */
        private Object value1;

        /**
         * Public constructor.
         * @param fieldName     The field name. Normally, the value passed to this argument should be one of the static constants of this class.
         * @param value0        The first value of the difference.
         * @param value1        The second value of the difference.
         */
        public LicenseDifference(final String fieldName, final Object value0, final Object value1) {
            this.fieldName = fieldName;
            this.value0 = value0;
            this.value1 = value1;
        }

        public String getFieldName() {
            return this.fieldName;
        }

        public Object getValue0() {
            return this.value0;
        }

        public Object getValue1() {
            return this.value1;
        }

        /**
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            return getFieldName()+": license0 = "+getValue0()+", license1 = "+getValue1();
        }
    }

    /**
     * Escapes given string for HTML special chars (i.e. replace > by &gt; etc.)
     * @param str String to be escaped.
     * @return HTML escaped given string.
     */
    public static String escapeString(String str) {
        return HtmlUtils.htmlEscape(str);
    }
}
