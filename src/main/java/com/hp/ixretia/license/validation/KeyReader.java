/*
 * Decodes a dash-grouped license key into an LmHolder and wraps that in a command-line tool. read
 * loads the token length and key size from a classpath properties file and has decode turn the
 * key's characters into one big number. It then splits the bytes into a six-byte header, optional
 * application data and a trailing signature. main parses the options, calls read, prints each
 * field, and passes the holder to LmValidator only when a user name was given.
 */
package com.hp.ixretia.license.validation;

import com.hp.ixretia.license.L10nLm;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Properties;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

/**
 * Translates key code to <code>LmHolder</code> instance.
 *
 */
public class KeyReader {

    /**
     * Property names looked up in keyValidator.properties; only the token length and key size are
     * read in this class.
     */
    public static final String PUBLIC_KEY_EXPONENT_PROPERTY = "privateKeyExponent";
    public static final String PUBLIC_KEY_MODULUS_PROPERTY = "privateKeyModulus";
    public static final String LICENSE_CODE_TOKEN_LENGTH_PROPERTY = "licenseCodeTokenLength";
    public static final String KEY_SIZE_PROPERTY = "keySize";

    /**
     * Exits with 1 on an unknown option, a missing key, a failed validation or any exception, and
     * with 0 on help; otherwise it returns normally after printing.
     */
    public static void main(String[] args) {
        try {
            LongOpt[] longopts = new LongOpt[3];
            longopts[0] = new LongOpt("userName", 2, null, 'u');
            longopts[1] = new LongOpt("licenseKey", 2, null, 'l');
            longopts[2] = new LongOpt("help", 0, null, 'h');
            Getopt opts = new Getopt("KeyReader", args, "u:l:h", longopts, true);
            String userName = "";
            String licenseKey = null;
            int c;
            while ((c = opts.getopt()) != -1) {
                switch (c) {
                    case 'u':
                        userName = opts.getOptarg();
                        break;
                    case 'l':
                        licenseKey = opts.getOptarg();
                        break;
                    case 'h':
                    case '?':
                        System.out.println(new L10nLm("TXT_KeyReaderHelp"));
                        // An unknown option, reported as '?', exits with 1 and a help request with
                        // 0; the break after the exit call is never reached.
                        System.exit(c == '?' ? 1 : 0);
                        break;
                }
            }
            if (licenseKey == null) {
                System.out.println(new L10nLm("ERROR_ParameterIsMissing_P1", "licenseKey"));
                System.exit(1);
            }
            KeyReader licenseKeyReader = new KeyReader();
            LmHolder license = licenseKeyReader.read(userName, licenseKey);

            if (!"".equals(userName)) {
                System.out.println(new L10nLm("TXT_UserName_P1", userName));
            }

            String validForDays;
            // A stored validity of 0 days is printed as unlimited rather than as the number 0.
            if (license.getValidForDays() == 0) {
                validForDays = new L10nLm("TXT_Unlimited").getString();
            } else {
                validForDays = Integer.toString(license.getValidForDays());
            }
            System.out.println(new L10nLm("TXT_ValidForDays_P1", validForDays));
            System.out.println(new L10nLm("TXT_SequenceNumber_P1", Integer.valueOf(license.getSequenceNumber())));
            System.out.println(new L10nLm("TXT_ProductId_P1", Integer.valueOf(license.getProductId())));
            System.out.println(new L10nLm("TXT_VersionId_P1", Integer.valueOf(license.getVersionId())));
            Object applicationData = (license.getApplicationData() != null
                    && license.getApplicationData().length > 0)
                    ? LmUtils.byteArrayToString(license.getApplicationData())
                    : "none";
            System.out.println(new L10nLm("TXT_ApplicationData_P1", applicationData));

            LmValidator validator = new LmValidator();
            // The signature check needs the user name, so without one the license is only printed,
            // not validated, and the tool still finishes normally.
            if (!"".equals(userName)) {
                try {
                    validator.validate(license);
                    System.out.println(new L10nLm("TXT_LicenseIsCorrect"));
                } catch (LmException e) {
                    System.out.println(new L10nLm("TXT_LicenseIsNotCorrect"));
                    System.exit(1);
                }
            } else {
                System.out.println(new L10nLm("TXT_CantValidateSignature"));
            }
        } catch (Exception e) {
            System.out.println(new L10nLm("ERROR_ExceptionOccured"));
            e.printStackTrace();
            System.exit(1);
        }
    }

    public LmHolder read(String userName, String licenseKey) throws LmException {
        // read properties file
        InputStream propertyStream = getClass().getClassLoader().getResourceAsStream("com/hp/ixretia/license/validation/keyValidator.properties");
        if (propertyStream == null) {
            throw new LmException(new L10nLm("ERROR_CantFindPropertyFile_P1", "keyValidator.properties"));
        }
        Properties props = new Properties();
        try {
            props.load(propertyStream);
            propertyStream.close();
        } catch (IOException e) {
            throw new LmException(new L10nLm("ERROR_CantLoadPropertyFile_P1", "keyValidator.properties"));
        }
        String tmp = props.getProperty(LICENSE_CODE_TOKEN_LENGTH_PROPERTY);
        if (tmp == null) {
            throw new LmException(new L10nLm("ERROR_MissingProperty_P1", LICENSE_CODE_TOKEN_LENGTH_PROPERTY));
        }
        // Integer.valueOf throws an unchecked NumberFormatException on a non-numeric value, and
        // that exception is not wrapped in LmException.
        int codeTokenLength = Integer.valueOf(tmp).intValue();
        tmp = props.getProperty(KEY_SIZE_PROPERTY);
        if (tmp == null) {
            throw new LmException(new L10nLm("ERROR_MissingProperty_P1", KEY_SIZE_PROPERTY));
        }
        int keySize = Integer.valueOf(tmp).intValue();
        // Signature length in bytes, rounded up: a keySize of 1024 gives 128, and 1025 gives 129.
        int signatureSize = (keySize / 8) + ((keySize % 8 != 0) ? 1 : 0);

        byte[] decodedLicenseBytes = decode(licenseKey, codeTokenLength);
        // The upper seven bits of the first byte give the application data length; a first byte of
        // 6 means 3 bytes of data.
        int applicationDataSize = (int) (decodedLicenseBytes[0] >> 1);
        // The layout is six header bytes, then the application data, then the signature; with 3
        // data bytes and 128 signature bytes that is 137 bytes.
        int expectedLicenseSize = 6 + applicationDataSize + signatureSize;
        // BigInteger.toByteArray drops leading zero bytes, so a shorter array is right-aligned
        // into a zero-filled one of the expected size; a longer array gives a negative offset, and
        // arraycopy throws.
        if (decodedLicenseBytes.length != expectedLicenseSize) {
            byte[] paddedLicenseBytes = new byte[expectedLicenseSize];
            System.arraycopy(decodedLicenseBytes, 0, paddedLicenseBytes, expectedLicenseSize - decodedLicenseBytes.length, decodedLicenseBytes.length);
            decodedLicenseBytes = paddedLicenseBytes;
        }

        // Bytes 1-2 hold the validity in days; bytes 3, 4 and 5 hold the sequence number, product
        // id and version id, one byte each.
        int validForDays = LmUtils.bytesToInt(decodedLicenseBytes, 1, 2);
        int sequenceNumber = LmUtils.bytesToInt(decodedLicenseBytes, 3, 1);
        int productId = LmUtils.bytesToInt(decodedLicenseBytes, 4, 1);
        int versionId = LmUtils.bytesToInt(decodedLicenseBytes, 5, 1);
        byte[] applicationData = null;
        if (applicationDataSize > 0) {
            applicationData = new byte[applicationDataSize];
            System.arraycopy(decodedLicenseBytes, 6, applicationData, 0, applicationDataSize);
        }
        byte[] signatureBytes = new byte[signatureSize];
        System.arraycopy(decodedLicenseBytes, 6 + applicationDataSize, signatureBytes, 0, signatureSize);
        // Signum 1 reads the bytes as a non-negative magnitude, so a set high bit in the first
        // byte does not make the signature negative.
        BigInteger signature = new BigInteger(1, signatureBytes);

        return new LmHolder(userName, sequenceNumber, validForDays, productId, versionId, applicationData, signature);
    }

    /**
     * Reads the key as a number in base ENCODING_BASE, scanning from the last character to the
     * first, so the last character is the most significant digit: digit indexes a then b give b *
     * base + a. Every (groupLength+1)th position from the start must be '-' and is skipped; with
     * groupLength 5 these are indexes 5, 11 and 17.
     */
    public static byte[] decode(String key, int groupLength) throws LmException {
        BigInteger result = BigInteger.ZERO;
        for (int i = key.length() - 1; i >= 0; i--) {
            char c = key.charAt(i);
            if ((i + 1) % (groupLength + 1) == 0) {
                if (c != '-') {
                    throw new LmException(new L10nLm("ERROR_InvalidKeyFormat_P1", Integer.valueOf(i)));
                }
            } else {
                // binarySearch finds characters correctly only if ENCODING_CHARACTERS is sorted; a
                // miss reports the offending index i.
                int index = Arrays.binarySearch(LmUtils.ENCODING_CHARACTERS, c);
                if (index < 0) {
                    throw new LmException(new L10nLm("ERROR_InvalidKeyFormat_P1", Integer.valueOf(i)));
                }
                result = result.multiply(LmUtils.ENCODING_BASE);
                result = result.add(BigInteger.valueOf(index));
            }
        }

        return result.toByteArray();
    }


}
