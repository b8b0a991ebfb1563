/*
 * Holds four int limits, for business entities, business services, binding templates and tModels,
 * as a mutable value object compared by value. LicenseLimitTranslator packs an instance into a
 * byte array and unpacks it again, and only the sixteen values in that class's tables can be
 * encoded. The default of zero in each field is not among them, so encoding an instance made with
 * the no-argument constructor throws LmException.
 */
package com.ixretia.uddi.util.limit;

public class EntitiesLimits {
    /**
     * Each limit starts at zero and changes only through the setters or the four-argument
     * constructor; nothing here checks the range of a value.
     */
    private int businessEntitiesLimit = 0;
    private int businessServicesLimit = 0;
    private int bindingTemplatesLimit = 0;
    private int tModelsLimit = 0;

    public EntitiesLimits() {
    }

    public EntitiesLimits(int businessEntitiesLimit, int businessServicesLimit, int bindingTemplatesLimit, int tModelsLimit) {
        this.businessEntitiesLimit = businessEntitiesLimit;
        this.businessServicesLimit = businessServicesLimit;
        this.bindingTemplatesLimit = bindingTemplatesLimit;
        this.tModelsLimit = tModelsLimit;
    }

    public int getBusinessEntitiesLimit() {
        return businessEntitiesLimit;
    }

    public void setBusinessEntitiesLimit(int businessEntitiesLimit) {
        this.businessEntitiesLimit = businessEntitiesLimit;
    }

    public int getBusinessServicesLimit() {
        return businessServicesLimit;
    }

    public void setBusinessServicesLimit(int businessServicesLimit) {
        this.businessServicesLimit = businessServicesLimit;
    }

    public int getBindingTemplatesLimit() {
        return bindingTemplatesLimit;
    }

    public void setBindingTemplatesLimit(int bindingTemplatesLimit) {
        this.bindingTemplatesLimit = bindingTemplatesLimit;
    }

    public int getTModelsLimit() {
        return tModelsLimit;
    }

    public void setTModelsLimit(int tModelsLimit) {
        this.tModelsLimit = tModelsLimit;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares with getClass rather than instanceof, so an instance of a subclass is never
        // equal to a plain EntitiesLimits, even when all four limits match.
        if (o == null || getClass() != o.getClass()) return false;

        EntitiesLimits that = (EntitiesLimits) o;

        if (bindingTemplatesLimit != that.bindingTemplatesLimit) return false;
        if (businessEntitiesLimit != that.businessEntitiesLimit) return false;
        if (businessServicesLimit != that.businessServicesLimit) return false;
        if (tModelsLimit != that.tModelsLimit) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result;
        // Combines the same four fields that equals compares, so equal objects always hash alike;
        // for limits 10, 20, 30 and 40 the result is ((10*29+20)*29+30)*29+40 = 261620.
        result = businessEntitiesLimit;
        result = 29 * result + businessServicesLimit;
        result = 29 * result + bindingTemplatesLimit;
        result = 29 * result + tModelsLimit;
        return result;
    }

    @Override
    public String toString() {
        // Renders an XML-like fragment with one element per limit, each on its own line, and ends
        // with a newline, so callers can append it without adding a separator.
        final StringBuffer sb = new StringBuffer(256);
        sb.append("<entitiesLimits>\n");
        sb.append("    <businessEntitiesLimit>").append(businessEntitiesLimit).append("</businessEntitiesLimit>\n");
        sb.append("    <businessServicesLimit>").append(businessServicesLimit).append("</businessServicesLimit>\n");
        sb.append("    <bindingTemplatesLimit>").append(bindingTemplatesLimit).append("</bindingTemplatesLimit>\n");
        sb.append("    <tModelsLimit>").append(tModelsLimit).append("</tModelsLimit>\n");
        sb.append("</entitiesLimits>\n");
        return sb.toString();
    }
}
