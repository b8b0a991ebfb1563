/*
 * Stand-in for the host server's mail notification platform: audit events of the mail service.
 */
package com.hp.ixretia.notification.email;

import com.hp.ixretia.audit.EventBaseDescriptor;

public enum MailAuditEvent {
    FAILED;

    private static final EventBaseDescriptor BASE = new EventBaseDescriptor(20100, "notification.mail");

    public static EventBaseDescriptor getEventDescriptor() {
        return BASE;
    }
}
