package com.hp.ixretia.license.validation.audit;

import com.hp.ixretia.audit.EventBaseDescriptor;

/**
 * Enum of license check invalid events. Combines both IDs and human-readable names.
 *
 */
public enum LicenseInvalidEvent {

    /**
     * Declaration order fixes the IDs 10100 to 10103, so reordering or inserting changes every
     * later ID.
     */
    VERIFICATION_FAILED(),
    SYSTEM_DATE_CHANGE(),
    PRODUCT_MISMATCH(),
    VERSION_MISMATCH(),
    ;

    //First valid event ID value
    public static final long BASE_ID = 10100;

    /**
     * Same category string as LicenseGeneralEvent; the two enums differ only by their BASE_ID
     * ranges, 10100 and 10120.
     */
    public static final String CATEGORY = "application.license.check";

    private static final EventBaseDescriptor BASE = new EventBaseDescriptor(BASE_ID, CATEGORY);

    public static EventBaseDescriptor getBaseDescriptor() {
        return BASE;
    }

    /**
     * Provides ID of concrete license event within license check invalid events category
     *
     * @return ID of one of events in this category
     */
    public long getEventId() {
        // For example VERSION_MISMATCH gives 10100 + 3 = 10103.
        return BASE_ID + ordinal();
    }
}
