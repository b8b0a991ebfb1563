/*
 * Value object holding the decoded license limits: three numeric limits, two management flags, and
 * an extra-features bit mask kept both as a long and as the byte array it came from. The
 * no-argument constructor gives permissive defaults: zero limits, both flags on, a mask with every
 * bit but the sign bit set, and no byte array. The full constructor derives the long from the
 * bytes through ApplicationLimitsTranslator.decodeLong.
 */
package com.hp.ixretia.license.limits;

import java.util.Arrays;

public class ApplicationLimits {

    private int lusLimit = 0;
    private int uduLimit = 0;
    private int cncLimit;
    private boolean contractManagementEnabled = true;
    private boolean policyManagementEnabled = true;
    private long extraFeaturesMask = Long.MAX_VALUE;
    private byte[] extraFeaturesMaskByteArray;

    public ApplicationLimits() {
    }

    /**
     * Stores the caller's array without copying it; a null array makes decodeLong throw
     * NullPointerException.
     */
    public ApplicationLimits(int lusLimit, int uduLimit, int cncLimit, boolean contractManagementEnabled, boolean policyManagementEnabled, byte[] extraFeaturesMask) {
        this.lusLimit = lusLimit;
        this.uduLimit = uduLimit;
        this.cncLimit = cncLimit;
        this.contractManagementEnabled = contractManagementEnabled;
        this.policyManagementEnabled = policyManagementEnabled;
        this.extraFeaturesMask = ApplicationLimitsTranslator.decodeLong(extraFeaturesMask);
        this.extraFeaturesMaskByteArray = extraFeaturesMask;
    }

    public int getLusLimit() {
        return lusLimit;
    }

    public int getUduLimit() {
        return uduLimit;
    }

    public int getCncLimit() {
        return cncLimit;
    }

    public boolean isContractManagementEnabled() {
        return contractManagementEnabled;
    }

    public boolean isPolicyManagementEnabled() {
        return policyManagementEnabled;
    }

    public long getExtraFeaturesMask() {
        return extraFeaturesMask;
    }

    /**
     * Compares both mask forms, so a default instance (null array) never equals a decoded one even
     * when every other value matches.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ApplicationLimits that = (ApplicationLimits) o;

        if (cncLimit != that.cncLimit) return false;
        if (contractManagementEnabled != that.contractManagementEnabled) return false;
        if (extraFeaturesMask != that.extraFeaturesMask) return false;
        if (lusLimit != that.lusLimit) return false;
        if (policyManagementEnabled != that.policyManagementEnabled) return false;
        if (uduLimit != that.uduLimit) return false;
        if (!Arrays.equals(extraFeaturesMaskByteArray, that.extraFeaturesMaskByteArray)) return false;

        return true;
    }

    /**
     * Hashes the same fields that equals compares, with the usual 31 multiplier and the long
     * folded to an int by xoring its halves.
     */
    public int hashCode() {
        int result = lusLimit;
        result = 31 * result + uduLimit;
        result = 31 * result + cncLimit;
        result = 31 * result + (contractManagementEnabled ? 1 : 0);
        result = 31 * result + (policyManagementEnabled ? 1 : 0);
        result = 31 * result + (int) (extraFeaturesMask ^ (extraFeaturesMask >>> 32));
        result = 31 * result + Arrays.hashCode(extraFeaturesMaskByteArray);
        return result;
    }


    /**
     * Renders an XML-like fragment for logs; the mask appears as a decimal long.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(256);
        sb.append("<applicationLimits>\n");
        sb.append("    <lusLimit>").append(lusLimit).append("</lusLimit>\n");
        sb.append("    <uduLimit>").append(uduLimit).append("</uduLimit>\n");
        sb.append("    <cncLimit>").append(cncLimit).append("</cncLimit>\n");
        sb.append("    <contractManagementEnabled>").append(contractManagementEnabled).append("</contractManagementEnabled>\n");
        sb.append("    <extraFeaturesMask>").append(extraFeaturesMask).append("</extraFeaturesMask>\n");
        sb.append("</applicationLimits>\n");
        return sb.toString();
    }

    public byte[] getExtraFeaturesMaskByteArray() {
        return extraFeaturesMaskByteArray;
    }
}
