/*
 * Stand-in for the host server's audit platform: builds events whose id is the family's base id
 * plus the event's ordinal.
 */
package com.hp.ixretia.audit;

public class EventFactory {

    private static final EventFactory INSTANCE = new EventFactory();

    public static EventFactory getInstance() {
        return INSTANCE;
    }

    public Event createEvent(EventBaseDescriptor descriptor, Enum<?> event, EventResult result, String user, String message) {
        return new Event(descriptor.baseId + event.ordinal(), descriptor.category, event.name(), result, user, message);
    }
}
