/*
 * Read-only view of a license key's fields: user, sequence number, validity days, product,
 * version, application data and signature.
 */
package com.hp.ixretia.license.validation;

import java.math.BigInteger;

/**
 * The fields of a license key.
 */
public interface LicenseHolder {

    public String getUserName();

    public int getSequenceNumber();

    public int getValidForDays();

    public int getProductId();

    public int getVersionId();

    public byte[] getApplicationData();

    public BigInteger getSignature();
}
