/*
 * Stand-in for the host server's audit platform: the first id and the category of a family of
 * audit events.
 */
package com.hp.ixretia.audit;

public class EventBaseDescriptor {

    final long baseId;
    final String category;

    public EventBaseDescriptor(long baseId, String category) {
        this.baseId = baseId;
        this.category = category;
    }
}
