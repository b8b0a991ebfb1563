/*
 * Holds the fields of one decoded license and converts them to and from an LmConfiguration.License
 * record. The first constructor takes values already parsed by KeyReader.read. The second reads a
 * stored record, and store writes one back, turning the application data bytes into a string
 * through LmUtils and the signature into decimal text.
 */
package com.hp.ixretia.license.validation;

import java.math.BigInteger;

/**
 * License holder. Used for store information from the license.
 *
 */
public class LmHolder implements LicenseHolder {

    private String userName = null;
    private int sequenceNumber = -1;
    private int validForDays = -1;
    private int productId = -1;
    private int versionId = -1;
    private byte[] applicationData = null;
    private BigInteger signature = null;

    public LmHolder(String userName, int sequenceNumber, int validForDays, int productId, int versionId, byte[] applicationData, BigInteger signature) {
        this.userName = userName;
        this.sequenceNumber = sequenceNumber;
        this.validForDays = validForDays;
        this.productId = productId;
        this.versionId = versionId;
        this.applicationData = applicationData;
        this.signature = signature;
    }

    /**
     * new BigInteger(String) parses decimal text, matching the signature.toString() that store
     * writes; null or malformed text throws an unchecked exception.
     */
    public LmHolder(LmConfiguration.License license) throws LmException {
        userName = license.getUserName();
        sequenceNumber = license.getSequenceNumber();
        validForDays = license.getValidForDays();
        productId = license.getProductId();
        versionId = license.getVersionId();
        applicationData = LmUtils.stringToByteArray(license.getApplicationData());
        signature = new BigInteger(license.getSignature());
    }

    public String getUserName() {
        return userName;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public int getValidForDays() {
        return validForDays;
    }

    public int getProductId() {
        return productId;
    }

    public int getVersionId() {
        return versionId;
    }

    /**
     * Returns the held array itself, not a copy.
     */
    public byte[] getApplicationData() {
        return applicationData;
    }

    public BigInteger getSignature() {
        return signature;
    }

    /**
     * Requires a non-null signature, since signature.toString() is called on it.
     */
    public void store(LmConfiguration.License license) {
        license.setUserName(userName);
        license.setSequenceNumber(sequenceNumber);
        license.setValidForDays(validForDays);
        license.setProductId(productId);
        license.setVersionId(versionId);
        license.setApplicationData(LmUtils.byteArrayToString(applicationData));
        license.setSignature(signature.toString());
    }

}
