package com.hp.ixretia.license.validation.audit;

import com.hp.ixretia.audit.EventBaseDescriptor;

/**
 * Enum of user seat license management related event IDs. Combines both ID and human-readable event names.
 *
 */
public enum LicenseUserSeatEvent {

    /**
     * IDs follow declaration order: ASSIGNED is 10140, REMOVED is 10141. Appending keeps existing
     * IDs stable.
     */
    ASSIGNED(),
    REMOVED();

    public static final String CATEGORY = "application.license.management.user-seat";

    public static final long BASE_ID = 10140;

    private static final EventBaseDescriptor BASE = new EventBaseDescriptor(BASE_ID, CATEGORY);

    public static EventBaseDescriptor getBaseDescriptor() {
        return BASE;
    }

    /**
     * Provides ID of concrete license event within user seat events category
     *
     * @return ID of one of events in this category
     */
    public long getEventId() {
        // For example REMOVED gives 10140 + 1 = 10141.
        return BASE_ID + ordinal();
    }
}
