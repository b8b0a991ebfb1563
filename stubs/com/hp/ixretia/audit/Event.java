/*
 * Stand-in for the host server's audit platform: one audit event.
 */
package com.hp.ixretia.audit;

public class Event {

    private final long id;
    private final String category;
    private final String name;
    private final EventResult result;
    private final String user;
    private final String message;

    Event(long id, String category, String name, EventResult result, String user, String message) {
        this.id = id;
        this.category = category;
        this.name = name;
        this.result = result;
        this.user = user;
        this.message = message;
    }

    public String toString() {
        return "event " + id + " " + category + " " + name + " " + result + " user=" + user + ": " + message;
    }
}
