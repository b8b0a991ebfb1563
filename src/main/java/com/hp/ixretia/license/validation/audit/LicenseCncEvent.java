package com.hp.ixretia.license.validation.audit;

import com.hp.ixretia.audit.EventBaseDescriptor;

/**
 * Enum of concurrent-users license check related event IDs.
 * Combines both ID and human-readable event names.
 */
public enum LicenseCncEvent {

    /**
     * Event IDs come from ordinal, so new constants go at the end; reordering shifts every ID
     * (EXCEEDED is 10160, PERCENT_95 is 10161).
     */
    EXCEEDED(),
    PERCENT_95();

    public static final String CATEGORY = "application.license.check.concurrent-users";

    public static final long BASE_ID = 10160;

    private static final EventBaseDescriptor BASE = new EventBaseDescriptor(BASE_ID, CATEGORY);

    public static EventBaseDescriptor getBaseDescriptor() {
        return BASE;
    }

    /**
     * Provides ID of concrete license event within CNC license events category
     *
     * @return ID of one of events in this category
     */
    public long getEventId() {
        // BASE_ID plus ordinal, for example PERCENT_95 gives 10160 + 1 = 10161.
        return BASE_ID + ordinal();
    }
}
