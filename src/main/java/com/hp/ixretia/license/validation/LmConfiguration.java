/*
 * Describes a configuration store that holds one license record, whose application data and
 * signature are kept as strings, together with a factory for new records and a long flag value.
 */
package com.hp.ixretia.license.validation;

/**
 * License configuration interface.
 *
 */
public interface LmConfiguration {

    public static interface License {

        public String getUserName();

        public void setUserName(String userName);

        public int getSequenceNumber();

        public void setSequenceNumber(int sequenceNumber);

        public int getValidForDays();

        public void setValidForDays(int validForDays);

        public int getProductId();

        public void setProductId(int productId);

        public int getVersionId();

        public void setVersionId(int versionId);

        public String getApplicationData();

        public void setApplicationData(String applicationData);

        /**
         * Signature kept as text; LmHolder writes it and reads it back as a decimal number.
         */
        public String getSignature();

        public void setSignature(String signature);
    }

    public License getLicense();

    public void setLicense(License license);

    public License newLicense();

    public long getFlag_coded();

    public void setFlag_coded(long flag_coded);


}
