package com.hp.ixretia.license.validation;

import com.hp.ixretia.license.L10nLm;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Properties;

/*
 * Implementation of the LicenseValidator interface. The validator is called from user application and verifies
 * if given key  is correct.
 */
public class LmValidator implements LicenseValidator {
    /** Name of property with public key exponent. */
    public static final String PUBLIC_KEY_EXPONENT_PROPERTY = "publicKeyExponent";
    /** Name of property with public key modulus. */
    public static final String PUBLIC_KEY_MODULUS_PROPERTY = "publicKeyModulus";

    private BigInteger d = null;
    private BigInteger n = null;

    public LmValidator() throws LmException {
        // loading properties with validation keys
        final ClassLoader classLoader = this.getClass().getClassLoader();
        String propertyFileName = "com/hp/ixretia/license/validation/keyValidator.properties";
        InputStream propertyStream = classLoader.getResourceAsStream(propertyFileName);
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

        // setting basic parameters
        String tmp = props.getProperty(PUBLIC_KEY_EXPONENT_PROPERTY);
        if (tmp == null) {
            throw new LmException(new L10nLm("ERROR_MissingProperty_P1", PUBLIC_KEY_EXPONENT_PROPERTY));
        }
        this.d = new BigInteger(tmp);

        tmp = props.getProperty(PUBLIC_KEY_MODULUS_PROPERTY);
        if (tmp == null) {
            throw new LmException(new L10nLm("ERROR_MissingProperty_P1", PUBLIC_KEY_MODULUS_PROPERTY));
        }
        this.n = new BigInteger(tmp);
    }

    public void validate(LicenseHolder license) throws LmException {
        // pack given information into a byte array
        byte[] licenseBytes = LmUtils.getLicenseBytes(
                license.getValidForDays(), license.getSequenceNumber(),
                license.getProductId(), license.getVersionId(), license.getApplicationData());
        byte[] hashArray = LmUtils.calculateHash(license.getUserName(), licenseBytes);

        // get non-negative BigInteger from hash
        BigInteger hash1 = new BigInteger(1, hashArray);

        // reduce the hash modulo n+1
        hash1 = hash1.mod(this.n.subtract(new BigInteger("-1")));

        // recover the signed hash from the given signature using the public key
        BigInteger signature = license.getSignature();
        BigInteger hash2 = signature.modPow(this.d, this.n);

        // the computed and the signed hash must match
        int res = hash1.compareTo(hash2);
        if (res != 0) {
            throw new LmException(new L10nLm("TXT_LicenseIsNotCorrect"));
        }
    }
}
