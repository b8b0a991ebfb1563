package com.hp.ixretia.license.validation.audit;

import com.hp.ixretia.audit.EventBaseDescriptor;

/**
 * Enum of general license check related event IDs. Combines both ID and human-readable event names.
 *
 */
public enum LicenseGeneralEvent {

    /**
     * IDs follow declaration order: EXPIRATION is 10120, NOT_LICENSED is 10121. Append new
     * constants rather than inserting.
     */
    EXPIRATION(),
    NOT_LICENSED()
    ;

    public static final String CATEGORY = "application.license.check";

    public static final long BASE_ID = 10120;

    private static final EventBaseDescriptor BASE = new EventBaseDescriptor(BASE_ID, CATEGORY);

    public static EventBaseDescriptor getBaseDescriptor() {
        return BASE;
    }

    /**
     * Provides ID of concrete license event within general license events category
     *
     * @return ID of one of events in this category
     */
    public long getEventId() {
        // For example NOT_LICENSED gives 10120 + 1 = 10121.
        return BASE_ID + ordinal();
    }
}
