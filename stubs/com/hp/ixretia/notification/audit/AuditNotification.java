/*
 * Stand-in for the host server's notification platform: delivers an audit event.
 */
package com.hp.ixretia.notification.audit;

import com.hp.ixretia.audit.Event;
import com.hp.ixretia.notification.Notification;

public class AuditNotification implements Notification {

    private final Event event;

    public AuditNotification(Event event) {
        this.event = event;
    }

    public String toString() {
        return "audit " + event;
    }
}
