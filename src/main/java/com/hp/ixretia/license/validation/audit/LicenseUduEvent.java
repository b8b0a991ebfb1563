package com.hp.ixretia.license.validation.audit;

import com.hp.ixretia.audit.EventBaseDescriptor;

/**
 * Enum of universal-daily-users license check related event IDs. Combines both ID and human-readable event names.
 *
 */
public enum LicenseUduEvent {

    /**
     * IDs follow declaration order: ACQUIRED is 10150, EXCEEDED is 10151, PERCENT_95 is 10152.
     * Append new constants only.
     */
    ACQUIRED(),
    EXCEEDED(),
    PERCENT_95(),
    ;

    public static final String CATEGORY = "application.license.check.universal-daily-users";

    public static final long BASE_ID = 10150;

    private static final EventBaseDescriptor BASE = new EventBaseDescriptor(BASE_ID, CATEGORY);

    public static EventBaseDescriptor getBaseDescriptor() {
        return BASE;
    }

    /**
     * Provides ID of concrete license event within universal-daily-users license category
     *
     * @return ID of one of events in this category
     */
    public long getEventId() {
        // For example PERCENT_95 gives 10150 + 2 = 10152.
        return BASE_ID + ordinal();
    }
}
